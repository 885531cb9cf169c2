/*
 * Single-method callback that receives a source string; EmotionsTextView hands it to its parser.
 */
package org.altalor.emotions.view;

public interface EmotionsClickImageSpan {
	void onClick(String src);

}
