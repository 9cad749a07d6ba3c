/*
 * Gives page script a way to reach Java: forward hands the code and parameters straight to the
 * JsCallback given at construction.
 */
package zendenia.tubemate.web;

import android.webkit.JavascriptInterface;

/**
 * 자바스크립트에서 특정 자바 함수를 실행하도록 중개하는 역할.
 */
public class JsCallbackProxy {

	private JsCallback callback;
	
	public JsCallbackProxy(JsCallback callback) {
		this.callback = callback;
	}

	/**
	 * 지정된 코드가 실행되도록 호출함.
	 */
	@JavascriptInterface
	public void forward(int code, String[] params) {
		callback.onJavaScript(code, params);
	}

}
