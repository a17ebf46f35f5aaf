/*
 * Lays out a sequence of colored text runs inside an optional fixed box and renders them as pixels
 * for native code. All methods share the static run list, font definition and total size, so calls
 * depend on order: attach, then append for each run, then setFontDefinition, then
 * calculateBitmapTotalSize, create or createTextParts. Layout splits each run at line breaks and
 * wraps or truncates pieces against the defined and target widths. It stops at the height and line
 * limits and may end with an ellipsis, and alignment then shifts every piece. create paints all
 * pieces into one ARGB_8888 bitmap for nativeInitBitmapDC, while createTextParts renders each
 * piece into its own strip and passes the piece list to nativeInitTextPartDC.
 */
package jp.co.cyberagent.miami.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxTypefaces;

public class RichTextCreator {
	/**
	 * Runs in the order they were appended; it is null before attach and after release, and append
	 * and every layout method dereference it.
	 */
	private static LinkedList<Element>  elements;
	/**
	 * Must be set before any layout call that finds elements non-empty, because those calls read
	 * it at once.
	 */
	private static FontDefinition       fontDefinition;
	/**
	 * Last computed or supplied canvas size; getWidth and getHeight report these values.
	 */
	private static int                  bitmapTotalWidth;
	private static int                  bitmapTotalHeight;
	
	/**
	 * Vertical codes are read from bits 4 to 7 of the packed alignment.
	 */
	private static final int VERTICALALIGN_TOP    = 1;
	private static final int VERTICALALIGN_BOTTOM = 2;
	private static final int VERTICALALIGN_CENTER = 3;
	
	/**
	 * Horizontal codes are read from the low four bits of the packed alignment.
	 */
	private static final int HORIZONTALALIGN_LEFT   = 1;
	private static final int HORIZONTALALIGN_RIGHT  = 2;
	private static final int HORIZONTALALIGN_CENTER = 3;
	
	/**
	 * Starts a new layout with an empty run list and a zero total size; the font definition is
	 * left as it was.
	 */
	public static void attach() {
		elements            = new LinkedList<Element>();
		bitmapTotalWidth    = 0;
		bitmapTotalHeight   = 0;
	}
	
	/**
	 * Only drops the run list, so attach must run again before the next append.
	 */
	public static void release() {
		elements = null;
	}

	/**
	 * @param bytes 文字列(utf-8)byte配列
	 * @param r     テキスト色(赤)
	 * @param g     テキスト色(緑)
	 * @param b     テキスト色(青)
	 * @param a     テキスト色(不透明度)
	 * @param touchId タッチ判定用ID
	 */
	public static void append(byte[] bytes, int r, int g, int b, int a, byte[] touchId) {
		// A null or zero-length array leaves the text or touch id as an empty string, and
		// refactorString then turns an empty text into a single space.
		String  text    = "";
		String  tId     = "";
		
		if (bytes != null && bytes.length != 0) {
			text = new String(bytes);
		}

		if (touchId != null && touchId.length != 0) {
			tId = new String(touchId);
		}

		// The run is stored with its own color and touch id, and every TextPart built from it
		// copies them.
		elements.add(new Element(refactorString(text), r, g, b, a, tId));
	}
	
	/**
	 * Overwrites the whole definition; a width or height of 0 means that dimension is unbounded
	 * during layout.
	 */
	public static void setFontDefinition(String name, int size, int aligment, int width, int height, int lineHeight,
	                                     boolean isShadowEnabled, float shadowDX, float shadowDY, float shadowBlur, float shadowOpacity,
	                                     boolean isEllipsisShown, boolean isWordWrappingEnabled, String ellipsisStr, int r, int g, int b, int a) {
		fontDefinition = new FontDefinition(name, size, aligment, width, height, lineHeight,
				isShadowEnabled, shadowDX, shadowDY, shadowBlur, shadowOpacity,
				isEllipsisShown, isWordWrappingEnabled, ellipsisStr, r, g, b, a);
	}
	
	/**
	 * @param width  メインロジック用マクスの幅
	 * @param height メインロジック用マスの高さ
	 * @return 成否
	 */
	public static boolean calculateBitmapTotalSize(int width, int height) {
		// Runs the full layout only to fill bitmapTotalWidth and bitmapTotalHeight; nothing is
		// drawn and the laid-out parts are discarded.
		if (elements.isEmpty()) {
			return false;
		}

		int definedWidth    = fontDefinition.width;
		int definedHeight   = fontDefinition.height;

		if (!isValidSizes(definedWidth, definedHeight, width, height)) {
			return false;
		}

		String  name                = fontDefinition.fontName;
		int     fontSize            = fontDefinition.fontSize;
		int     lineHeight          = fontDefinition.lineHeight;
		int     aligment            = fontDefinition.alignment;
		boolean isWordWrappingMode  = fontDefinition.isWordWrappingEnabled;

		Paint                       paint                   = newPaint(name, fontSize);
		Paint.FontMetricsInt        fontMetricsInt          = paint.getFontMetricsInt();
		// Example: alignment 0x31 gives horizontal 1 (left) and vertical 3 (center).
		int                         horizontalAlignment     = aligment & 0x00F;
		int                         verticalAlignment       = aligment >> 4 & 0x00F;
		LinkedList<TextPart>        textPartList            = createTextParts(definedWidth, definedHeight, lineHeight, paint, fontMetricsInt, horizontalAlignment, verticalAlignment, width, height, isWordWrappingMode);

		// The overload called here writes the static totals, which getWidth and getHeight then
		// return.
		if (!calculateBitmapTotalSize(paint, textPartList, definedWidth, definedHeight)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Both getters return whatever the last size calculation or create call stored, widened to
	 * float.
	 */
	public static float getWidth() {
		return bitmapTotalWidth;
	}
	
	public static float getHeight() {
		return bitmapTotalHeight;
	}
	
	/**
	 * The first two parameters shadow the static fields, which is why the assignments below name
	 * the class explicitly.
	 */
	public static boolean create(int bitmapTotalWidth, int bitmapTotalHeight, int targetWidth, int targetHeight) {
		if (elements.isEmpty()) {
			return false;
		}

		int definedWidth    = fontDefinition.width;
		int definedHeight   = fontDefinition.height;

		if (!isValidSizes(definedWidth, definedHeight, targetWidth, targetHeight)) {
			return false;
		}

		String                      name                = fontDefinition.fontName;
		int                         fontSize            = fontDefinition.fontSize;
		int                         lineHeight          = fontDefinition.lineHeight;
		int                         aligment            = fontDefinition.alignment;
        boolean                     isWordWrappingMode  = fontDefinition.isWordWrappingEnabled;
		Paint                       paint               = newPaint(name, fontSize);
		Paint.FontMetricsInt        fontMetricsInt      = paint.getFontMetricsInt();
		int                         horizontalAlignment = aligment & 0x00F;
		int                         verticalAlignment   = aligment >> 4 & 0x00F;
		LinkedList<TextPart>        textPartList        = createTextParts(definedWidth, definedHeight, lineHeight, paint, fontMetricsInt, horizontalAlignment, verticalAlignment, targetWidth, targetHeight, isWordWrappingMode);

		// Passing 0 for both sizes computes the canvas from the layout; any other pair is used
		// exactly as given, even if it crops the text.
		if (bitmapTotalWidth == 0 && bitmapTotalHeight == 0) {
			if (!calculateBitmapTotalSize(paint, textPartList, definedWidth, definedHeight)) {
				return false;
			}
		} else {
			RichTextCreator.bitmapTotalWidth    = bitmapTotalWidth;
			RichTextCreator.bitmapTotalHeight   = bitmapTotalHeight;
		}

		// A zero in either dimension, computed or given, cannot back a bitmap, so nothing is
		// drawn.
		if (RichTextCreator.bitmapTotalWidth == 0 || RichTextCreator.bitmapTotalHeight == 0) {
			Log.w("createTextBitmapShadowStroke warning:", "textProperty MaxWidth is 0 or bitMapTotalHeight is 0\n");
			return false;
		}

		Bitmap bitmap = Bitmap.createBitmap(RichTextCreator.bitmapTotalWidth, RichTextCreator.bitmapTotalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
        // Each part's y is already a baseline and the paint is left-aligned, so x and y go
        // straight to drawText; only the color changes per part.
        for (TextPart textPart : textPartList) {
            paint.setARGB(textPart.a, textPart.r, textPart.g, textPart.b);
            canvas.drawText(textPart.text, textPart.x, textPart.y, paint);
        }
		// Copies the finished pixels out and passes them to native code; the bitmap is not used
		// afterwards.
		initNativeObject(bitmap);
		return true;
	}

	/**
	 * Unlike create, this renders each piece separately so native code gets per-piece pixels,
	 * positions and touch ids instead of one combined image.
	 */
	public static boolean createTextParts(int targetWidth, int targetHeight) {
		if (elements.isEmpty()) {
			return false;
		}

		int definedWidth    = fontDefinition.width;
		int definedHeight   = fontDefinition.height;

		if (!isValidSizes(definedWidth, definedHeight, targetWidth, targetHeight)) {
			return false;
		}

		String                      name                = fontDefinition.fontName;
		int                         fontSize            = fontDefinition.fontSize;
		int                         lineHeight          = fontDefinition.lineHeight;
		int                         aligment            = fontDefinition.alignment;
		int                         horizontalAlignment = fontDefinition.alignment & 0x00F;
		int                         verticalAlignment   = fontDefinition.alignment >> 4 & 0x00F;
		boolean                     isWordWrappingMode  = fontDefinition.isWordWrappingEnabled;
		Paint                       paint               = newPaint(name, fontSize);
		Paint.FontMetricsInt        fontMetricsInt      = paint.getFontMetricsInt();
		LinkedList<TextPart>        textPartList        = createTextParts(definedWidth, definedHeight, lineHeight, paint, fontMetricsInt, horizontalAlignment, verticalAlignment, targetWidth, targetHeight, isWordWrappingMode);

		// Fills the static totals, which the y conversion and the native call below depend on.
		if (!calculateBitmapTotalSize(paint, textPartList, fontDefinition.width, fontDefinition.height)) {
			return false;
		}

		// Every strip is as tall as the font's full extent, whatever the line height is.
		int baseHeight = fontMetricsInt.bottom - fontMetricsInt.top;
		for (int i = 0, n = textPartList.size(); i < n; i++) {
			TextPart textPart = textPartList.get(i);
			// Empty pieces, such as a line that holds only a break, get no bitmap and keep their
			// layout y and height.
			if (textPart.width > 0 && textPart.height > 0) {
				Bitmap bitmap = Bitmap.createBitmap(textPart.width, baseHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				paint.setARGB(textPart.a, textPart.r, textPart.g, textPart.b);
				// Drawing at -top puts the baseline where the ascent fits exactly inside the
				// strip.
				canvas.drawText(textPart.text, 0, 0 + (-fontMetricsInt.top), paint);
				byte[] textBytes = getPixels(bitmap);
				if (textBytes != null) {
					textPart.setData(textBytes);
					// Turns the baseline measured from the top into the strip's lower edge
					// measured from the bottom of the total area; with height 100, baseline 40 and
					// bottom 8 this gives 100 - 40 - 8 = 52.
					textPart.setY(Math.abs(textPart.y - (int) getHeight()) - fontMetricsInt.bottom);
					textPart.setHeight(baseHeight);
				}
			}
		}

		nativeInitTextPartDC((int) getWidth(), (int) getHeight(), textPartList.toArray());
		return true;
	}

    /**
     * Returns false when there are no runs or when the first character of the first run is already
     * wider than a nonzero defined width.
     */
    private static boolean calculateBitmapTotalSize(Paint paint, LinkedList<TextPart> textPartList, int textDefinitionWidth, int textDefinitionHeight) {
        if (elements.isEmpty()) {
            return false;
        }

        // Run text is never empty after refactorString, so measuring its first character stays in
        // range.
        if (textDefinitionWidth != 0 && (int) Math.ceil(paint.measureText(elements.get(0).text, 0, 1)) > textDefinitionWidth) {
            Log.w("createTextBitmapShadowStroke warning:", "the input width is less than the width of the pString's first word\n");
            return false;
        }

        Paint.FontMetricsInt    fontMetricsInt = paint.getFontMetricsInt();
        // The defined size is the starting point; a fixed height keeps both values exactly as
        // defined.
        bitmapTotalWidth  = textDefinitionWidth;
        bitmapTotalHeight = textDefinitionHeight;
        // Only an unbounded height lets the canvas grow, and then the width can also grow past the
        // defined width.
        if (RichTextCreator.bitmapTotalHeight == 0) {
            for (TextPart textPart : textPartList) {
                int textEndWidth    = textPart.x + textPart.width;
                // y is a baseline here, so adding the descent bottom gives the lowest drawn pixel;
                // a part at baseline 30 with bottom 8 needs a height of 38.
                int textEndHeight   = textPart.y + fontMetricsInt.bottom;
                if (textEndWidth > RichTextCreator.bitmapTotalWidth) {
                    RichTextCreator.bitmapTotalWidth = textEndWidth;
                }
                if (textEndHeight > RichTextCreator.bitmapTotalHeight) {
                    RichTextCreator.bitmapTotalHeight = textEndHeight;
                }
            }
        }
        return true;
    }

    /**
     * Builds the one paint shared by measuring and drawing, so that measured widths match what is
     * later drawn.
     */
    private static Paint newPaint(String name, int size) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        paint.setAntiAlias(true);

		// First check the font if it looks like TTF file, and create the custom
		// typeFace if it so.
		// Otherwise, create typeface same way as other versions
		if (name.endsWith(".ttf")) {
			try {
				paint.setTypeface(Cocos2dxTypefaces.get(
						Cocos2dxActivity.getContext(), name));
			} catch (Exception exception) {
				Log.e(RichTextCreator.class.getSimpleName(),
						"error to create ttf type face: " + name);
				paint.setTypeface(Typeface.create(name, Typeface.NORMAL));
			}
		} else {
			paint.setTypeface(Typeface.create(name, Typeface.NORMAL));
		}

        // Left alignment makes the x passed to drawText the left edge of the text, as the layout
        // assumes.
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

	/**
	 * Lays out the pieces with their line tops, then shifts every piece once for vertical and
	 * horizontal alignment.
	 */
	private static LinkedList<TextPart> createTextParts(int definedWidth, int definedHeight, int lineHeight, Paint paint, Paint.FontMetricsInt fontMetricsInt,
	                                                    int horizontalAlignment, int verticalAlignment, int targetWidth, int targetHeight, boolean isWordWrappingMode) {
		LinkedList<TextPart>        textPartList        = createTextPartsWithDimension(definedWidth, definedHeight, lineHeight, paint, targetWidth, targetHeight, isWordWrappingMode);
		// Lowest line bottom before any offset, using each part's lineHeight as its height.
		int                         textPartsHeight     = 0;

		for (TextPart textPart : textPartList) {
			int textPartHeight = textPart.y + textPart.height;
			if (textPartHeight > textPartsHeight) {
				textPartsHeight = textPartHeight;
			}
		}

		// Sums piece widths per line index so each line can be aligned as a whole.
		Map<Integer, Integer> itemsMap = new HashMap<Integer, Integer>();
		for (TextPart textPart : textPartList) {
			if (itemsMap.containsKey(textPart.line)) {
				itemsMap.put(textPart.line, itemsMap.get(textPart.line) + textPart.width);
			} else {
				itemsMap.put(textPart.line, textPart.width);
			}
		}

		// Adding -top turns each line's top into the baseline that drawText expects, for every
		// alignment.
		int verticalOffset = -fontMetricsInt.top;
		// Slack is only shared out when the defined height is larger than the text; example:
		// height 100, text 60, top -24 gives a center offset of 24 + 20 = 44.
		if (definedHeight > textPartsHeight) {
			switch (verticalAlignment) {
				case VERTICALALIGN_TOP:
					break;
				case VERTICALALIGN_CENTER:
					verticalOffset = verticalOffset + ((definedHeight - textPartsHeight) / 2);
					break;
				case VERTICALALIGN_BOTTOM:
					verticalOffset = verticalOffset + (definedHeight - textPartsHeight);
					break;
			}
		}

		// With no defined width, lines are aligned against the widest line instead.
		int targetDefinedWidth = definedWidth;
		if (targetDefinedWidth == 0) {
			for (Map.Entry<Integer, Integer> m : itemsMap.entrySet()) {
				if (targetDefinedWidth < m.getValue()) {
					targetDefinedWidth = (m.getValue());
				}
			}
		}

		for (TextPart textPart : textPartList) {
			int offsetX;
			if (itemsMap.containsKey(textPart.line)) {
				int w = itemsMap.get(textPart.line);
				switch (horizontalAlignment) {
					case HORIZONTALALIGN_LEFT:
						offsetX = 0;
						break;
					case HORIZONTALALIGN_RIGHT:
						offsetX = targetDefinedWidth - w;
						break;
					case HORIZONTALALIGN_CENTER:
						offsetX = (targetDefinedWidth - w) / 2;
						break;
					default:
						offsetX = 0;
						break;
				}
			} else {
				offsetX = 0;
			}
			textPart.x  = textPart.x + offsetX;
			textPart.y  = textPart.y + verticalOffset;
		}

		return textPartList;
	}
	
	/**
	 * Despite the names, textDefinitionHeight is the defined line height and the two target
	 * parameters are the caller's target width and height.
	 */
	private static LinkedList<TextPart> createTextPartsWithDimension(int definedWidth, int definedHeight, int textDefinitionHeight, Paint paint,
	                                                                 int targetDefinedWidth, int targetDefinedHeight, boolean isWordWrappingMode) {

		int     lineHeight  = textDefinitionHeight;
		int     maxLine     = 0;
		
		if (lineHeight == 0) {
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			// Without a defined line height, one line is as tall as the font's top-to-bottom
			// extent.
			lineHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
		}
		
		// Example: target height 100 with line height 30 allows 3 lines; a zero or too small
		// target gives 0, which means no line limit.
		maxLine = targetDefinedHeight / lineHeight;

		
		LinkedList<TextPart>    textParts                   = new LinkedList<TextPart>();
		// Held in an array so divideStringWithMaxWidth can set or clear it for this method.
		boolean[]               hasOverflow                 = new boolean[1];
		int                     x                           = 0;
		int                     y                           = 0;
		// x, y and line carry over from run to run, so a run without a break continues on the same
		// line as the previous one.
		int                     line                        = 0;
		
		for (Element element : elements) {
			// The negative limit keeps trailing empty pieces, so a run ending in a break still
			// starts a new line for the next run.
			String[]    dividedStringList   = element.text.split("\\n", -1);
			boolean     isFirst             = true;
			
			for (String dividedString : dividedStringList) {
				if (!isFirst) {
					// A new line whose bottom would pass the fixed height ends layout, and no
					// ellipsis is added.
					if (definedHeight > 0 && definedHeight < y + 2 * lineHeight) {
						// Example: defined height 60 with line height 30 allows a second line at y
						// = 30, but the check stops before a third.
						return textParts;
					}

					x = 0;
					y += lineHeight;
					line++;

					// Reaching the line limit marks overflow and skips the rest of the run, so the
					// ellipsis check below can run.
					if (maxLine != 0 && line >= maxLine) {
						hasOverflow[0] = true;
						break;
					}
				}
				
				isFirst = false;
				
				float       measuredWidthFloat  = paint.measureText(dividedString);
				int         measuredWidth       = (int) Math.ceil(measuredWidthFloat);
				
				// dedicated area by dividing the string mode is active
				if (definedWidth != 0 && x + measuredWidth > definedWidth) {
					// The remaining line count is passed, so the split stops when the box runs out
					// of lines; 0 still means unlimited.
					LinkedList<DividedString>   divided = divideStringWithMaxWidth(dividedString, x, definedWidth, paint, targetDefinedWidth, maxLine == 0 ? 0 : maxLine - line, hasOverflow, isWordWrappingMode);
					boolean                     isFirst2 = true;
					for (DividedString dstring : divided) {
						if (!isFirst2) {
							if (definedHeight > 0 && definedHeight < y + 2 * lineHeight) {
								return textParts;
							}
							
							x = 0;
							y = y + lineHeight;
							line++;
						}
						
						isFirst2 = false;
						textParts.add(new TextPart(line, x, y, dstring.getWidth(), lineHeight, dstring.getText(), element));
					}
					
					// The next piece continues right after the last split piece, which sits on the
					// newest line.
					if (divided.size() > 0) {
						measuredWidth   = divided.getLast().getWidth();
						x               = x + measuredWidth;
					}

				// the string cannot be placed even as one unit in the area mode
				} else {
					// With no defined width, a piece is never wrapped; it is cut at the target
					// width and layout ends for this run.
					if (targetDefinedWidth != 0 && x + measuredWidth > targetDefinedWidth) {
						
						hasOverflow[0] = true;
						
						float[] widths = new float[1];
						
						// breakText counts how many leading characters fit in what is left of the
						// line; 0 yields an empty part that still marks the line.
						int numChars = breakText(paint, dividedString, targetDefinedWidth - x, widths);
						
						String  fixedString;
						int     width;

						if (numChars != 0) {
							fixedString = dividedString.substring(0, numChars);
							width       = (int) Math.ceil(widths[0]);

						} else {
							fixedString = "";
							width       = 0;
						}
						
						textParts.add(new TextPart(line, x, y, width, lineHeight, fixedString, element));
						break;
					}
					
					textParts.add(new TextPart(line, x, y, measuredWidth, lineHeight, dividedString, element));
					x = x + measuredWidth;
				}
			}

			// Checked after each run, so the first run that overflows ends the whole layout.
			if (hasOverflow[0]) {
				if (!fontDefinition.isEllipsisShown) {
					return textParts;
				}
				
				// With no width at all there is no room to measure an ellipsis against, so the
				// pieces are returned as they are.
				if (definedWidth == 0 && targetDefinedWidth == 0) {
					return textParts;
				}
				
				// When both widths are set, the narrower one bounds the ellipsis line.
				if (definedWidth != 0 && targetDefinedWidth != 0) {
					int mdw = Math.min(definedWidth, targetDefinedWidth);
					textParts = addEllipsis(textParts, paint, mdw, lineHeight);
				} else if (definedWidth != 0) {
					textParts = addEllipsis(textParts, paint, definedWidth, lineHeight);
				} else {
					textParts = addEllipsis(textParts, paint, targetDefinedWidth, lineHeight);
				}

				return textParts;
			}
		}

		return textParts;
	}

	/**
	 * Splits one piece into slices that each fit the remaining width of a line; the first slice
	 * only has maxWidth minus startX, later slices the full maxWidth. maxWidth2 and maxLine are
	 * overflow limits where 0 disables the check.
	 */
	private static LinkedList<DividedString> divideStringWithMaxWidth(String pString, int startX, int maxWidth, Paint paint,
																	  int maxWidth2, int maxLine, boolean[] hasOverflow, boolean isFullWordWrapping) {
		int                         sl                  = pString.length();
		LinkedList<DividedString>   dividedStingList    = new LinkedList<DividedString>();

		int             start               = 0;
		// Space already used on the current line; it is reset to 0 once the first slice is placed.
		int             totalw              = startX;

		float[]         moreSizes           = new float[1];
		int             index               = 0;

		while (start < sl) {
			// Measuring forwards from start, counts how many characters fit in what is left of the
			// line.
			int numChars = breakText(paint, pString, start, sl, maxWidth - totalw, moreSizes);
			
			if (numChars != 0) {
				
				// reach the valid break point
				index           = Math.min(start + numChars, sl);
				String  newWord = pString.substring(start, index);

				// the current width is regarded as the width of newWord
				float newWordWidth  = moreSizes[0];

				// Example with word wrapping: "hello world" fitting only "hello wo" is cut back to
				// "hello", and the next slice starts at "world" because index moves past the
				// space.
				if (isFullWordWrapping && pString.length() > index && pString.charAt(index) != ' ') {
					int newIndex            = newWord.lastIndexOf(" ");
					
					if (newIndex > 0) {
						newWord         = newWord.substring(0, newIndex);
						newWordWidth    = paint.measureText(newWord);
						index           = newIndex + start + 1;
					}
				}
				
				dividedStingList.add(new DividedString(newWord, (int) Math.ceil(newWordWidth)));

				// Reaching the end returns at once, so the overflow flag is left as it was.
				if (index >= sl) {
					return dividedStingList;
				}
				
				// Stops with overflow when a slice is wider than the target width or the remaining
				// line count is used up.
				if ((maxWidth2 != 0 && newWordWidth > maxWidth2) || (maxLine != 0 && dividedStingList.size() >= maxLine)) {
					if (hasOverflow != null && hasOverflow.length > 0) {
						hasOverflow[0] = true;
					}
					return dividedStingList;
				} else {
					// Spaces at the start of the next line are skipped, so wrapped lines never
					// begin with blanks.
					start   = index;
					totalw  = 0;
					
					// Later slices start on a fresh line with the full width available.
					while (start < sl && pString.charAt(start) == ' ') {
						start++;
					}
				}
			} else {
				// Nothing fits even on an empty line, so the loop stops and the remainder below is
				// added whole.
				if (totalw == 0) {
					break;
				}
				
				// The partly filled line counts as used, so running out of lines here is overflow.
				if ((maxLine != 0 && dividedStingList.size() >= maxLine)) {
					if (hasOverflow != null && hasOverflow.length > 0) {
						hasOverflow[0] = true;
					}
					
					return dividedStingList;
				}

				// An empty slice keeps the current line, and the caller then moves the rest to a
				// new line with the full width.
				dividedStingList.add(new DividedString("", 0));
				totalw = 0;
			}
		}
		
		// Only reached after the loop stops early because nothing fits on an empty line; the rest
		// becomes one slice at its full measured width.
		if (start < sl) {
			// the last iteration
			String newWord          = pString.substring(start);
			float  wordLastWidth    = paint.measureText(newWord);

			dividedStingList.add(new DividedString(newWord, (int) Math.ceil(wordLastWidth)));
		}

		// Finishing through the loop end clears the shared flag, even if an earlier run had set
		// it.
		if (hasOverflow != null && hasOverflow.length > 0) {
			hasOverflow[0] = false;
		}
		
		return dividedStingList;
	}

	/**
	 * definedHeight is the height given to the ellipsis part; the caller passes the line height.
	 */
	private static LinkedList<TextPart> addEllipsis(LinkedList<TextPart> textParts, Paint paint, int definedWidth, int definedHeight) {
		int measuredWidth   = (int) Math.ceil(paint.measureText(fontDefinition.ellipsisStr));

		// The ellipsis takes the font definition's color and has no touch id.
		Element             ele                 = new Element(fontDefinition.ellipsisStr, fontDefinition.r, fontDefinition.g, fontDefinition.b, fontDefinition.a, "");
		TextPart            lastTP              = textParts.getLast();
		int                 rx                  = 0;
		int                 lineNum             = lastTP.line;
		int                 y                   = lastTP.y;

		// Walks back from the end while parts share the last line's index, summing their widths
		// into rx.
		ListIterator li = textParts.listIterator(textParts.size());
		while (li.hasPrevious()) {
			TextPart tp = (TextPart) li.previous();
			if (lineNum != tp.line) {
				break;
			}
			rx = rx + tp.width;
		}

		// the remaining space is enough
		if (definedWidth - rx >= measuredWidth) {
			textParts.add(new TextPart(lineNum, rx, y, measuredWidth, definedHeight, fontDefinition.ellipsisStr, ele));

		} else {
			// Drops parts from the end until the parts walked cover the ellipsis width; the part
			// that reaches it is kept and trimmed below.
			ListIterator li2    = textParts.listIterator(textParts.size());
			int          w      = 0;
			while (li2.hasPrevious()) {
				TextPart tp = (TextPart) li2.previous();
				w = w + tp.width;
				if (w >= measuredWidth) {
					break;
				}
				li2.remove();
			}

			TextPart    lastLineTP  = textParts.getLast();
			// Example: width 200, last kept part at x = 120 and an ellipsis 20 wide leave 60 for
			// that part's text before the ellipsis.
			float       mdw         =  definedWidth - lastLineTP.x - measuredWidth;
			float[]     measuredMDW = new float[1];
			int         numChars    = breakText(paint, lastLineTP.text, (int) mdw, measuredMDW);

			if (numChars == 0) {
				lastLineTP.text     = "";
				lastLineTP.width    = 0;
			} else {
				lastLineTP.text     = lastLineTP.text.substring(0, numChars);
				lastLineTP.width    = (int) Math.ceil(measuredMDW[0]);
			}

			textParts.add(new TextPart(lineNum, lastLineTP.x + lastLineTP.width, y, measuredWidth, definedHeight, fontDefinition.ellipsisStr, ele));
		}

		return textParts;
	}

	/**
	 * A target smaller than a nonzero defined size fails; example: defined width 200 with target
	 * 150 is rejected, while either value being 0 passes.
	 */
	private static Boolean isValidSizes(int definedWidth, int definedHeight, int targetWidth, int targetHeight) {
		return (definedWidth == 0  || targetWidth == 0  || targetWidth  >= definedWidth )
				&& (definedHeight == 0 || targetHeight == 0 || targetHeight >= definedHeight);
	}

    /**
     * Uses the whole string; the overload below fits a range measured forwards and writes the
     * measured width into the array's first slot.
     */
    private static int breakText(Paint paint, String text, int maxWidth, float[] measuredWidth) {
        return breakText(paint, text, 0, text.length(), maxWidth, measuredWidth);
    }

    private static int breakText(Paint paint, String text, int start, int end, int maxWidth, float[] measuredWidth) {
        return paint.breakText(text, start, end, true, maxWidth, measuredWidth);
    }

	/**
	 * An empty run becomes a single space, and a line break at the start or right after another
	 * break gets a space put before it. Example: "a\n\nb" becomes "a\n \nb", while a trailing
	 * break stays as it is.
	 */
	private static String refactorString(String text) {
		if (text.compareTo("") == 0) {
			return " ";
		}
		
		StringBuilder   sb          = new StringBuilder(text);
		int             indexOfN    = sb.indexOf("\n");
		int             searchStart = 0;

		// a line break at the head or right after another line break gets a leading space
		while (indexOfN != -1) {
			// A break that follows ordinary text is left alone and the search goes on after it.
			if (indexOfN != 0 && sb.charAt(indexOfN - 1) != '\n') {
				searchStart = indexOfN + 1;
			} else {
				sb.insert(searchStart, " ");
				searchStart = indexOfN + 2;
			}
			
			// Stops when the search start moves past the end of the text.
			if (searchStart > sb.length() || indexOfN == sb.length()) {
				break;
			}
			
			indexOfN = sb.indexOf("\n", searchStart);
		}

		return sb.toString();
	}

	/**
	 * A null pixel array means there is no bitmap, and native code is not called.
	 */
	private static void initNativeObject(Bitmap bitmap) {
		byte[] textBytes = getPixels(bitmap);
		if (textBytes == null) {
			return;
		}

		nativeInitBitmapDC(bitmap.getWidth(), bitmap.getHeight(), textBytes);
	}

	private static byte[] getPixels(Bitmap bitmap) {
		if (bitmap != null) {
			// Four bytes per pixel matches the ARGB_8888 config used by every bitmap created here.
			byte[]          pixels          = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
			ByteBuffer      buffer          = ByteBuffer.wrap(pixels);
			ByteOrder       byteOrder       = ByteOrder.nativeOrder();

			buffer.order(byteOrder);
			bitmap.copyPixelsToBuffer(buffer);

			return pixels;

		} else {
			return null;
		}
	}

	/**
	 * Gets the combined image's size and raw pixels in platform byte order.
	 */
	private static native void nativeInitBitmapDC(int width, int height, byte[] pixels);
	private static native void nativeInitTextPartDC(int width, int height, Object[] textParts);

	/**
	 * Finds how many characters of a range fit a width by guessing from the average width per code
	 * point and narrowing a search range. It never splits a surrogate pair.
	 */
	private static class LineSplitter {
		private Paint   paint;
		private String  string;

		LineSplitter(Paint paint, String string) {
			this.paint  = paint;
			this.string = string;
		}

		/**
		 * Returns the count of chars from start that fit under maxWidth, 0 for an empty range, or
		 * 0 if 500 estimates do not settle.
		 */
		public int breakText(int start, int end, float maxWidth) {
			if (end <= start) {
				return 0;
			}

			int     breakIndex          = getInitialBreakIndex(start);
			int     rangeEndIndex       = end;
			int     rangeStartIndex     = start;
			float   resultWidth;
			boolean isIncremental;
			int     totalWordCount      = 0;

			// rangeStartIndex only grows while the text fits and rangeEndIndex only shrinks when
			// it does not, so the two meet at the last fitting boundary.
			while (true) {
				resultWidth     = measureText(start, breakIndex);
				isIncremental   = resultWidth < maxWidth;

				if (isIncremental) {
					rangeStartIndex = breakIndex;

				} else {
					rangeEndIndex   = getHeadIndexBefore(breakIndex);
				}
				if (rangeStartIndex == rangeEndIndex) {
					breakIndex = rangeEndIndex;
					break;
				}
				// The whole range fits, so all of it is returned without further search.
				if (isIncremental && breakIndex == end) {
					return breakIndex - start;
				}

				// Example: 40 wide over 4 code points with max 100 averages 10, so the guess moves
				// 6 code points forwards.
				breakIndex = estimateNextBreakIndex(start, breakIndex, resultWidth, maxWidth, rangeStartIndex, rangeEndIndex);
				totalWordCount = totalWordCount + 1;

				if (totalWordCount >= 500) {
					return 0;
				}
			}

			return breakIndex - start;
		}

		/**
		 * The break index is the start index of next line.
		 */
		private int getInitialBreakIndex(int start) {
			// Starts one code point in, skipping the second half of a surrogate pair when the
			// first char begins one.
			int breakIndex = start + 1;

			if (isDirtyIndex(breakIndex)) {
				return start + 2;
			}

			return breakIndex;
		}

		private float measureText(int start, int breakIndex) {
			return paint.measureText(string, start, breakIndex);
		}

		private int estimateNextBreakIndex(int start, int breakIndex, float textMeasuredWidth, float maxWidth, int rangeStartIndex, int rangeEndIndex) {
			int restWordCountInLine = estimateWordCountRestInLine(textMeasuredWidth, maxWidth, countWords(start, breakIndex));

			return moveIndexWithWordCount(breakIndex, restWordCountInLine, rangeStartIndex, rangeEndIndex);
		}

		/**
		 * The average is taken per code point, so a surrogate pair counts once.
		 */
		private int estimateWordCountRestInLine(float textMeasuredWidth, float maxWidth, int numberOfWordsToIndex) {
			float avarageWordWidth  = textMeasuredWidth / numberOfWordsToIndex;
			int restWordCount       = avarageWordWidth == 0 ? 0 : Math.round((maxWidth - textMeasuredWidth) / avarageWordWidth);

			if (restWordCount == 0) {
				// A rounded step of zero still moves one code point towards the limit, so the
				// search cannot stall.
				restWordCount   = textMeasuredWidth < maxWidth ? 1 : -1;
			}

			return restWordCount;
		}

		/**
		 * Steps boundary by boundary and clamps to the current search range.
		 */
		private int moveIndexWithWordCount(int breakIndex, int numberOfWords, int minIndex, int maxIndex) {
			for (int i = 0, n = Math.abs(numberOfWords); i < n; i++) {
				if (numberOfWords > 0) {
					if (maxIndex <= breakIndex) {
						return maxIndex;
					}

					breakIndex = getHeadIndexAfter(breakIndex);

				} else {
					if (breakIndex <= minIndex) {
						return minIndex;
					}

					breakIndex = getHeadIndexBefore(breakIndex);
				}
			}

			return breakIndex;
		}

		/**
		 * A code point above 0xFFFF occupies two chars starting at index.
		 */
		private boolean isTwoCountChar(int index) {
			return string.codePointAt(index) > 0xFFFF;
		}

		/**
		 * True when the index falls between the two chars of a surrogate pair.
		 */
		private boolean isDirtyIndex(int breakIndex) {
			return breakIndex == 0 ? false : isTwoCountChar(breakIndex - 1);
		}

		private int getHeadIndexAfter(int breakIndex) {
			return isTwoCountChar(breakIndex) ? breakIndex + 2 : breakIndex + 1;
		}

		/**
		 * Steps back one char, and one more if that lands inside a pair.
		 */
		private int getHeadIndexBefore(int breakIndex) {
			breakIndex--;

			return isDirtyIndex(breakIndex) ? breakIndex - 1 : breakIndex;
		}

		private boolean isInValidRange(int breakIndex) {
			return breakIndex >= 0 && breakIndex <= string.length();
		}

		/**
		 * Counts code points, not words.
		 */
		private int countWords(int i, int end) {
			return string.codePointCount(i, end);
		}
	}

	/**
	 * One laid-out piece of text with its run's color and touch id; this is what
	 * nativeInitTextPartDC receives.
	 */
	private static class TextPart {
		private int     line;
		/**
		 * Left edge after horizontal alignment.
		 */
		private int     x;
		/**
		 * Line top during layout, baseline after alignment, and in createTextParts the strip's
		 * lower edge measured from the bottom.
		 */
		private int     y;
		private int     width;
		private int     height;
		private int     r;
		private int     g;
		private int     b;
		private int     a;
		private String  text;
		private String  touchId;
		private byte[]  data;

		TextPart(int line, int x, int y, int width, int height, String text, Element ele){
			this.line   = line;
			this.x      = x;
			this.y      = y;
			this.width  = width;
			this.height = height;
			this.text   = text;
			r           = ele.r;
			g           = ele.g;
			b           = ele.b;
			a           = ele.a;
			touchId     = ele.touchId;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

	/**
	 * One slice from divideStringWithMaxWidth with its width rounded up to whole pixels.
	 */
	private static class DividedString {
		private String  text;
		private int     width;
		
		DividedString(String string, int width) {
			text        = string;
			this.width  = width;
		}
		
		public String getText() {
			return text;
		}
		
		public int getWidth() {
			return width;
		}
	}

	/**
	 * One appended run; text has already gone through refactorString and touchId is empty when
	 * none was given.
	 */
	private static class Element {
		public  String text;
		public  int r;
		public  int g;
		public  int b;
		public  int a;
		public  String touchId;
		
		Element(String text, int r, int g, int b, int a, String touchId) {
			this.text   = text;
			this.r      = r;
			this.g      = g;
			this.b      = b;
			this.a      = a;
			this.touchId = touchId;
		}
	}
	
	/**
	 * Layout and ellipsis settings shared by every layout call until replaced.
	 */
	private static class FontDefinition {
		public  String  fontName;
		public  int     fontSize;
		/**
		 * Packed: horizontal code in the low four bits, vertical code in the next four.
		 */
		public  int     alignment;
		/**
		 * 0 in width or height means no limit in that direction.
		 */
		public  int     width;
		public  int     height;
		public  boolean shadow;
		public  int     lineHeight;
		public  int     r;
		public  int     g;
		public  int     b;
		public  int     a;
		public  float   shadowDX;
		public  float   shadowDY;
		public  float   shadowBlur;
		public  float   shadowOpacity;
		public  boolean isEllipsisShown;
		public  boolean isWordWrappingEnabled;
		public  String  ellipsisStr;
		
		FontDefinition(String fontName, int fontSize, int aligment, int width, int height, int lineHeight, boolean shadow, float shadowDX,
		               float shadowDY, float shadowBlur, float shadowOpacity, boolean isEllipsisShown, boolean isWordWrappingEnabled, String ellipsisStr,
			int r, int g, int b, int a) {
			this.fontName              = fontName;
			this.fontSize              = fontSize;
			this.alignment             = aligment;
			this.width                 = width;
			this.height                = height;
			this.lineHeight            = lineHeight;
			this.shadow                = shadow;
			this.shadowDX              = shadowDX;
			this.shadowDY              = shadowDY;
			this.shadowBlur            = shadowBlur;
			this.shadowOpacity         = shadowOpacity;
			this.isEllipsisShown       = isEllipsisShown;
			this.isWordWrappingEnabled = isWordWrappingEnabled;
			this.ellipsisStr           = ellipsisStr;
			this.r                     = r;
			this.g                     = g;
			this.b                     = b;
			this.a                     = a;
		}
	}
}
