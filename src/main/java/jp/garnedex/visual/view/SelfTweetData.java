/*
 * Plain holder of the tweet text, name and location shown on the user's own avatar, with public
 * mutable fields.
 */
package jp.garnedex.visual.view;

/**
 * ビジュアルモードで自分のアバターに表示するつぶやき。
 */
public class SelfTweetData {
	public String text;
	public String name;
	public String location;

	public SelfTweetData(String text, String name, String location) {
		this.text = text;
		this.name = name;
		this.location = location;
	}
}
