// Stand-in for the UC game SDK (stubs/, not the real SDK): thrown when a call gets no listener.
package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {
	public UCCallbackListenerNullException() {
		super("callback listener is null");
	}
}
