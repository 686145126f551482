/*
 * Plain holder for six public long values, t0 through t5.
 */
package app.camera;

public class Timestamps {
    public long t0;
    public long t1;
    public long t2;
    public long t3;
    public long t4;
    public long t5;
}
