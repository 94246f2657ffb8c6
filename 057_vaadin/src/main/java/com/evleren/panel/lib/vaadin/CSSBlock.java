/*
 * Holds one fragment of CSS text with an integer sort order, so that a list of blocks can be
 * sorted into output order by that number.
 */
package com.evleren.panel.lib.vaadin;

public class CSSBlock implements Comparable<CSSBlock> {
	
	private String css;
	private int sortOrder=0;
	
	public CSSBlock(String css, int sortOrder){
		this.css=css;
		this.sortOrder=sortOrder;
	}
	
	public String getCss() {
		return css;
	}
	
	public void setCss(String css) {
		this.css = css;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	@Override
	public int compareTo(CSSBlock other) {
		// Lower sortOrder comes first, and equal orders compare as 0, so Collections.sort keeps
		// equal blocks in the order they were added.
		return new Integer(sortOrder).compareTo(new Integer(other.getSortOrder()));
	}

	@Override
	public String toString() {
		return "CSSBlock [css=" + css + ", sortOrder=" + sortOrder + "]";
	}
	
	
}
