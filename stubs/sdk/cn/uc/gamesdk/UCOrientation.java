// Stand-in for the UC game SDK (stubs/, not the real SDK): the screen orientation of its UI.
package cn.uc.gamesdk;

public enum UCOrientation {
	LANDSCAPE
}
