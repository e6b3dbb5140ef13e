// Stand-in for the UC game SDK (stubs/, not the real SDK): the game's answer to a game-account login.
package cn.uc.gamesdk;

public class GameUserLoginResult {
	public int loginResult;
	public String sid;

	public void setLoginResult(int loginResult) {
		this.loginResult = loginResult;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
