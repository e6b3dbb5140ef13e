// Stand-in for the UC game SDK (stubs/, not the real SDK): the game's check of a game account's
// login, which the SDK asks when a player signs in with one.
package cn.uc.gamesdk;

public interface IGameUserLogin {
	GameUserLoginResult process(String username, String password);
}
