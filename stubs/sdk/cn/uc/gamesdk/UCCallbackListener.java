// Stand-in for the UC game SDK (stubs/, not the real SDK): the SDK's answer to a call.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	void callback(int statuscode, T data);
}
