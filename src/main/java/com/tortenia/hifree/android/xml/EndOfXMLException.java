/*
 * Checked exception the parser throws to stop reading at end of input.
 */
package com.tortenia.hifree.android.xml;

class EndOfXMLException extends Exception {
}
