/*
 * List item that holds a section name for grid separator rows.
 */
package com.belvifen.cards.fragments;

public class SectionItem extends ListItem {

	private String name;
	
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}

}
