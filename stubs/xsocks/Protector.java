// Stand-in for the xsocks native tunnel's socket protector callback.
package xsocks;

public interface Protector {
    void control(long socketId);
}
