// Stand-in for the UC game SDK (stubs/, not the real SDK): the log level the game asks for.
package cn.uc.gamesdk;

public enum UCLogLevel {
	ERROR
}
