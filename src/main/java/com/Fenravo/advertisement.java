/*
 * Holds one ad's fields and produces the HTML that a banner WebView loads for it.
 */
package com.Fenravo;

/**
 * 一則廣告
 * id 廣告辨識號碼, ty 廣告種類 (u = 網址), c 廣告內容, pid 版位 id
 */
class advertisement {
	String id;
	String ty;
	String c;
	String pid;

	/**
	 * banner WebView 載入的頁面
	 * ty 為 u 時顯示 c 這個網址的頁面, 否則 c 本身就是廣告
	 */
	String returnHtmlString() {
		if ("u".equals(ty)) {
			// The iframe fills a body with no margin, and the iframe has no border.
			return "<html><body style=\"margin:0\"><iframe src=\"" + c
					+ "\" style=\"border:0;width:100%;height:100%\"></iframe></body></html>";
		}
		return c;
	}
}
