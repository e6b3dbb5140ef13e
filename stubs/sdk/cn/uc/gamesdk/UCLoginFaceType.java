// Stand-in for the UC game SDK (stubs/, not the real SDK): the login screen the game asks for.
package cn.uc.gamesdk;

public enum UCLoginFaceType {
	USE_STANDARD
}
