/*
 * Integer rectangle with public edges. Width and height do not depend on edge order, and equality
 * compares all four edges.
 */
package com.zendelix.util;

import com.zendelix.geo2.PixelPoint;

public class Rectangle {
  public int left;
  public int top;
  public int right;
  public int bottom;

  private PixelPoint bufferA = new PixelPoint();
  private PixelPoint bufferB = new PixelPoint();
  private PixelPoint bufferC = new PixelPoint();

  public Rectangle(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
  public Rectangle()  {
      this(0,0,0,0);
  }

  /**
   * Returns the absolute difference, so left 10 and right 4 give a width of 6.
   */
  public int getWidth() {
	  int val = right - left; 
	  return  val < 0 ? -val : val;
  }
  public int getHeight() {
	  int val = this.bottom - this.top;
	  return val < 0 ? -val : val;
  }
  
  @Override
  public String toString() {
	  return "VRRectangle: Top=" + top + ", Left=" + left + ", Bottom=" + bottom + ", Right=" +right + ". Width=" +getWidth() +", Height" + getHeight();
  }

  /**
   * True only for another Rectangle with identical left, top, right and bottom.
   */
  @Override
  public boolean equals(Object ob) {
	  if (ob == null) { return false; }
	  if (!(ob instanceof Rectangle)) { return false; } 
	  	
	  boolean answer = false;
	  Rectangle that = (Rectangle) ob;
	  if (that.bottom == bottom && that.top == top && that.left == left && that.right == right) {
		  answer = true;
	  } 
	  return answer;
  }
}
