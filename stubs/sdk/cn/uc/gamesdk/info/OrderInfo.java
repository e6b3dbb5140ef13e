// Stand-in for the UC game SDK (stubs/, not the real SDK): a paid order; the stand-in never pays,
// so it hands none.
package cn.uc.gamesdk.info;

public class OrderInfo {
}
