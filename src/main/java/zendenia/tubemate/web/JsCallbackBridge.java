/*
 * Exposes one JavaScript-callable method, a, which passes the code and parameters unchanged to the
 * JsCallback given at construction.
 */
package zendenia.tubemate.web;

import android.webkit.JavascriptInterface;

/**
 * 자바스크립트에서 특정 자바 함수를 실행해야 할 때.
 */
public class JsCallbackBridge {

	private JsCallback callback;
	
	public JsCallbackBridge(JsCallback callback) {
		this.callback = callback;
	}

	/**
	 * 지정된 코드가 실행되도록 호출함.
	 */
	@JavascriptInterface
	public void a(int code, String[] params) {
		callback.onJavaScript(code, params);
	}

}
