package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.belvifen.cards.R;

/**
 * Edits the HTML of a question, an answer or a multiple choice answer as plain text. It gets the
 * HTML in the "CONTENT" extra and hands it back under "CONTENT" together with the unchanged
 * "CONTEXT" extra. Leaving without saving returns no data.
 */
public class ActivityEditHtml extends BaseCardActivity {

    private static final int REQUEST_UPLOAD = 1;

    private EditText htmlText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_html);

        htmlText = (EditText) findViewById(R.id.editHtmlText);
        htmlText.setText(getIntent().getStringExtra("CONTENT"));

        findViewById(R.id.editHtmlSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("CONTENT", htmlText.getText().toString());
                result.putExtra("CONTEXT", getIntent().getStringExtra("CONTEXT"));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        findViewById(R.id.editHtmlImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload("image", "<!-- ### NEW IMAGE ### -->");
            }
        });

        findViewById(R.id.editHtmlSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload("sound", "<!-- ### NEW SOUND ### -->");
            }
        });
    }

    /**
     * ActivityUploadImage replaces the marker with the uploaded image or sound, so the marker is
     * put at the cursor of the edited HTML.
     */
    private void startUpload(String kindOfUpload, String marker) {
        Editable text = htmlText.getText();
        int cursor = Math.max(htmlText.getSelectionStart(), 0);
        String content = text.subSequence(0, cursor) + marker + text.subSequence(cursor, text.length());

        Intent intent = new Intent(this, ActivityUploadImage.class);
        intent.putExtra("kindOfUpload", kindOfUpload);
        intent.putExtra("content", content);
        startActivityForResult(intent, REQUEST_UPLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPLOAD && resultCode == RESULT_OK && data != null) {
            htmlText.setText(data.getStringExtra("CONTENT"));
        }
    }
}
