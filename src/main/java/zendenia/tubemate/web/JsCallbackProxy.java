package zendenia.tubemate.web;

/**
 * 자바스크립트에서 특정 자바 함수를 실행하도록 중개하는 역할.
 */
public class JsCallbackProxy extends JsCallbackBridge {

	public JsCallbackProxy(JsCallback callback) {
		super(callback);
	}

}
