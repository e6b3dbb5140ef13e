/*
 * Supplies the login processor that init registers with the SDK; process ignores the username and
 * password and returns an empty sid with status 0 or -201.
 */
package platform;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.IGameUserLogin;

class UserLoginProcessor implements IGameUserLogin {
	@Override
	public GameUserLoginResult process(String username, String password) {
		GameUserLoginResult result = new GameUserLoginResult();
		if ("" != null && "" != "" && "".length() > 0) {
			result.setLoginResult(0);
			result.setSid("");
		} else {
			result.setLoginResult(-201);//-201用户校验服务器错误
			result.setSid("");
		}
		return result;
	}
}
