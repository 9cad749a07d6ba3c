package zendenia.tubemate.web;

/**
 * 자바스크립트에서 특정 자바 함수를 실행해야 할 때.
 */
public interface JsCallback {

	/**
	 * 지정된 코드가 실행되어야 할 때 호출됨.
	 * 메인 쓰레드와 별도의 쓰레드에서 호출될 수 있으므로 UI 작업 시 주의 요함.
	 * @param code 코드
	 * @param params 파라미터
	 */
	public void onJavaScript(int code, String[] params);

}
