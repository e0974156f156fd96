package com.valvotia.ui;

import app.sound.SoundManager;

/**
 * Lays out rich text made of text runs and item sprites. rawLines holds the source lines, and the
 * marker "$" stands for the next entry of items. wrappedLines receives the wrapped output, where
 * "&" ends an output line.
 */
public final class TextWrapper {
	public int width, height;
	public int selectedIndex = -1;
	public int spacing;
	public int[] lineStarts;
	public int[] lineValues;
	public Sprite[] items;
	public String[] rawLines, wrappedLines;
	public int[] lineWidths;
	public RichText screen;

	public TextWrapper(RichText screen) {
		this.screen = screen;
	}

	/**
	 * Needs rawLines, wrappedLines and items to be non-null and at least 40, 45 and 20 long, or it
	 * throws before anything is nulled.
	 */
	public final void clear() {
		int i;
		for (i = 0; i < 40; i++)
			if (this.rawLines[i] != null)
				this.rawLines[i] = null;

		for (i = 0; i < 45; i++)
			if (this.wrappedLines[i] != null)
				this.wrappedLines[i] = null;

		this.rawLines = null;
		this.wrappedLines = null;

		for (i = 0; i < 20; i++)
			if (this.items[i] != null)
				this.items[i] = null;

		this.items = null;
		if (this.lineStarts != null)
			this.lineStarts = null;

		this.lineStarts = null;
		this.lineValues = null;
	}

	/**
	 * Parses a raw item string and creates the corresponding object.
	 *
	 * <p>The input string is a comma-separated list of fields in the order:
	 * <pre>itemId, value3, value2, itemType, name</pre>
	 * The first and last characters of the string are skipped.
	 *
	 * <p>The resulting object is stored in {@code items[index]}:
	 * <ul>
	 *   <li><b>itemType = 1</b> - creates an {@link AnimatedSprite} with {@code (itemId, value3, value2)}</li>
	 *   <li><b>itemType = 2</b> - creates a {@link Button2} with {@code (value3, value2)}</li>
	 *   <li><b>no itemType</b> - creates an {@link AnimatedSprite} with {@code (itemId, value3, value2)}</li>
	 * </ul>
	 * The name, when given together with an item type, replaces the item's label.
	 *
	 * @param itemString the raw text describing the item
	 * @param index      the slot in {@code items[]} to store the created object
	 */
	public final void parseItem(String itemString, int index) {
		// Nothing is stored until every field has parsed, so a bad number leaves items[index] as
		// it was and only prints the exception.
		try {
			int nameStart = 0;
			int fieldIndex = 0;
			String overrideName = null;

			// Fields that are missing keep -1. For example "(5,10,20)" ends with itemType -1 and
			// builds AnimatedSprite(5, 10, 20).
			int itemId = -1;
			int value3 = -1;
			int value2 = -1;
			int itemType = -1;

			int end = 0;
			int start = nameStart;

			// end always equals i at the check. A comma at i yields substring(start + 1, i), which
			// skips the leading character or the previous comma. The last character is never
			// included, so "(5,10,20,1,Sword)" yields "5", "10", "20", "1" and "Sword". Fields
			// after the fifth are ignored.
			for (int i = nameStart; i < itemString.length(); i++) {
				if (itemString.charAt(i) == ',' || i == itemString.length() - 1) {
					start++;
					String current;
					current = itemString.substring(start, end);
					fieldIndex++;

					switch (fieldIndex - 1) {
						case 0:
							itemId = Integer.parseInt(current);
							break;
						case 1:
							value3 = Integer.parseInt(current);
							break;
						case 2:
							value2 = Integer.parseInt(current);
							break;
						case 3:
							itemType = Integer.parseInt(current);
							break;
						case 4:
							overrideName = current;
							break;
						default:
                            break;
					}
					start = end;

				}
				end++;
			}


			if (itemType != -1) {
				// Only types 1 and 2 create an object here.
				switch (itemType) {
					case 1:
						items[index] = new AnimatedSprite(itemId, value3, value2);
						break;
					case 2:
						items[index] = new Button2(value3, value2);
						// Buttons made this way take the shared button sound id.
						items[index].pressSoundId = SoundManager.buttonSoundId;
						break;
					}
				// The name is the tag that the screens match ("buy", "cancel", "sold", "buyroom").
				if (overrideName != null) {
					items[index].setTag(overrideName);
				}
			}
			else {
				items[index] = new AnimatedSprite(itemId, value3, value2);
			}
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Runs only while the measured single-line width exceeds screen.maxWidth. It ends by setting
	 * width to maxWidth, so calling it again does nothing.
	 */
	public final void wrap() {
		if (this.width > 0) {
			if (this.width > this.screen.maxWidth) {
				//Temporary copies of parsed line boundaries and segment ids.
				int[] lineStartsCopy = new int[30];
				int[] lineValuesCopy = new int[30];

				for (int n = 0; n < 30; n++) {
					lineStartsCopy[n] = this.lineStarts[n];
					lineValuesCopy[n] = this.lineValues[n];
				}

				// Each entry holds the height of one output line, and height is their sum.
				this.lineWidths = new int[40];

				int wrappedLineIndex = 0;
				int charOffset = 0;
				// items are taken in the order their "$" markers appear in rawLines.
				int itemIndex = 0;
				int wrappedLineWriteIndex = 0;
				int wrappedLineWidthWriteIndex = 0;
				// Despite the name, this holds the tallest height seen on the current output line.
				int maxLineWidth = 0;

				for (int rawLine = 0; rawLine < 41 && this.rawLines[rawLine] != null; rawLine++) {
					// "$" marks an item placeholder, "&" a line break in wrappedLines.
					if (this.rawLines[rawLine] != "$") {
						//Parse a regular raw text line into wrapped lines and update segment boundaries.
						int currentLineWidth = 0;

						int currentCharIndex = 0;
						int segmentStart = 0;

						while (segmentStart < this.rawLines[rawLine].length()) {
							//Parse all characters of current raw line and save wrapped lines to wrappedLines[].

							//Cache character width for wrapping decisions.
							int characterWidth = 0;

							characterWidth = RichText.font.getCharWidth(this.rawLines[rawLine], segmentStart);

							//Wrap when the next character cannot fit in the current line.
							if (charOffset + currentLineWidth + characterWidth > this.screen.maxWidth) {
								this.wrappedLines[wrappedLineIndex++] = this.rawLines[rawLine].substring(currentCharIndex,
										  segmentStart);
								this.lineStarts[wrappedLineWriteIndex++] = wrappedLineIndex - 1;
								// A piece split mid-line takes the id of the segment that starts at
								// this raw line.
								int splitLineValue = -1;
								for (int find = 0; find < lineStartsCopy.length; find++) {
									if (lineStartsCopy[find] == rawLine) {
										splitLineValue = lineValuesCopy[find];
									}
								}
								this.lineValues[wrappedLineWriteIndex - 1] = splitLineValue;
								this.wrappedLines[wrappedLineIndex++] = "&";
								charOffset = 0;
								currentLineWidth = 0;
								//Keep the tallest height of the line so the total height covers it.
								if (maxLineWidth < RichText.font.getHeight())
									maxLineWidth = RichText.font.getHeight();

								this.lineWidths[wrappedLineWidthWriteIndex++] = maxLineWidth;
								maxLineWidth = 0;
								currentCharIndex = segmentStart;
							}
							currentLineWidth += characterWidth;
							if (segmentStart == this.rawLines[rawLine].length() - 1) {
								if (currentCharIndex <= segmentStart) {
									//Write out the rest of the raw line.
									this.wrappedLines[wrappedLineIndex++] = this.rawLines[rawLine].substring(currentCharIndex,
											  segmentStart + 1);
									this.lineStarts[wrappedLineWriteIndex++] = wrappedLineIndex - 1;
									// Find id of this raw line and assign to wrapped line
									int rawLineValue = -1;
									for (int find = 0; find < lineStartsCopy.length; find++) {
										if (lineStartsCopy[find] == rawLine) {
											rawLineValue = lineValuesCopy[find];
										}
									}
									this.lineValues[wrappedLineWriteIndex - 1] = rawLineValue;
									this.wrappedLines[wrappedLineIndex++] = "&";
									if (maxLineWidth < RichText.font.getHeight()) {
											this.lineWidths[wrappedLineWidthWriteIndex++] = RichText.font.getHeight();
									}
									else {
										this.lineWidths[wrappedLineWidthWriteIndex++] = maxLineWidth;
									}

									maxLineWidth = 0;
								}
							}
							segmentStart++;
						}
					}
					else {
						//An item placeholder: place the item and track the line height.
						if (maxLineWidth < this.items[itemIndex].bounds.getHeight()) {
							maxLineWidth = this.items[itemIndex].bounds.getHeight();
						}
						//When the item does not fit on the current line, the line ends after it.
						if (this.items[itemIndex].bounds.getWidth() + charOffset > this.screen.maxWidth) {
							this.wrappedLines[wrappedLineIndex++] = "$";
							this.wrappedLines[wrappedLineIndex++] = "&";
							this.lineWidths[wrappedLineWidthWriteIndex++] = maxLineWidth;
							maxLineWidth = 0;
						}
						else {
							this.wrappedLines[wrappedLineIndex++] = "$";

							//Store the line height if this item is the last entry.
							if (rawLine == this.rawLines.length - 1 || (rawLine <= this.rawLines.length - 2 && this.rawLines[rawLine + 1] == null)) {
								this.lineWidths[wrappedLineWidthWriteIndex++] = maxLineWidth;
							}
						}
						charOffset += this.items[itemIndex].bounds.getWidth();
						itemIndex++;
					}
				}
				int resultHeight = 0;
				for (int i = 0; i < lineWidths.length; i++) {
					if (lineWidths[i] != 0) {
						resultHeight += lineWidths[i];
					}
				}
				this.height = resultHeight;
				this.width = this.screen.maxWidth;
			}
		}
	}

	/**
	 * Measures everything as one line: total width of text and items, and height of the tallest
	 * entry.
	 */
	public final void measure() {
		int itemIndex = 0;
		int maxheight = 0;
		int width = 0;
		for (int i = 0; i < 40 && this.rawLines[i] != null; i++) {
			if (this.rawLines[i] == "$") {
				if (maxheight < this.items[itemIndex].bounds.getHeight())
					maxheight = this.items[itemIndex].bounds.getHeight();
				width += this.items[itemIndex].bounds.getWidth();
				itemIndex++;
				continue;
			}
			if (this.rawLines[i].equals("-")) {
				width += RichText.font.getTextWidth(this.rawLines[i]);
				// A "-" line sets the height to 2 even if an earlier entry was taller. Later text
				// or items can raise it again.
				maxheight = 2;
				continue;
			}
			width += RichText.font.getTextWidth(this.rawLines[i]);
			if (maxheight < RichText.font.getHeight())
				maxheight = RichText.font.getHeight();
		}
		this.width = width;
		this.height = maxheight;
	}
}
