/*
 * Turns colour parameters into AWT colours: three decimal strings become an RGB colour, or a
 * case-insensitive name selects one of the listed Color constants, with white as the default.
 */
package com.norvato.sac.pki.applet.util;

import java.awt.Color;

/**
 * 色彩工具類
 */
public class ColorUtil {

	/**
	 * 以 RGB 物件取得顏色
	 * @param r
	 * @param g
	 * @param b
	 * @return
	 */
	public static Color colorFromRgb(String r, String g, String b)
	{
		// parseInt throws NumberFormatException for null or non-numeric text, and Color throws
		// IllegalArgumentException outside 0 to 255.
		return new Color(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
	}
	
	/**
	 * 以物件名稱取得顏色
	 * @param param
	 * @return
	 */
	public static Color colorByName(final String param)
	{
		// Null, and any name not listed below (such as "green" or "gray"), gives white; "DARKGRAY"
		// matches darkGray because the comparison ignores case.
		if (null == param)
			return Color.WHITE;
		
		if ("black".equalsIgnoreCase(param))
			return Color.BLACK;
		
		if ("blue".equalsIgnoreCase(param))
			return Color.BLUE;

		if ("cyan".equalsIgnoreCase(param))
			return Color.CYAN;
		
		if ("darkGray".equalsIgnoreCase(param))
			return Color.DARK_GRAY;
		
		if ("lightGray".equalsIgnoreCase(param))
			return Color.LIGHT_GRAY;
		
		if ("magenta".equalsIgnoreCase(param))
			return Color.MAGENTA;
		
		if ("orange".equalsIgnoreCase(param))
			return Color.ORANGE;
		
		if ("pink".equalsIgnoreCase(param))
			return Color.PINK;
		
		if ("red".equalsIgnoreCase(param))
			return Color.RED;
		
		if ("yellow".equalsIgnoreCase(param))
			return Color.YELLOW;
		
		return Color.WHITE;
	}
}
