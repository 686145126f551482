/*
 * Copies stats objects into new MediaStats and ConnectionStats snapshots while holding each
 * source's lock, so a reader gets a consistent set of values even while another thread writes. A
 * null source yields null.
 */
package app.camera;

import app.stats.BasicStats;
import app.stats.FullStats;

abstract class StatsConverter {
    /**
     * Copies the seven format fields into a fresh MediaStats; the lock is held only for the copy,
     * so the result can be used freely afterwards.
     */
    static MediaStats convertStats(BasicStats baseStats)
    {
        // Null in, null out, so callers can pass a missing stats object straight through.
        if (null == baseStats) {
            return null;
        }
        final MediaStats mediaStats = new MediaStats();
        synchronized (baseStats.lock) {
            mediaStats.width = baseStats.width;
            mediaStats.height = baseStats.height;
            mediaStats.bitrate = baseStats.bitrate;
            mediaStats.startTime = baseStats.startTime;
            mediaStats.endTime = baseStats.endTime;
            mediaStats.ratio = baseStats.ratio;
            mediaStats.rotation = baseStats.rotation;
        }
        return mediaStats;
    }

    /**
     * Builds a fresh ConnectionStats from the source under its lock, so fields written by the
     * sender during a stats poll are not read halfway through.
     */
    static ConnectionStats convertFullStats(FullStats fullStats)
    {
        if (null == fullStats) {
            return null;
        }
        final ConnectionStats stats = new ConnectionStats();
        synchronized (fullStats.lock) {
            // Each destination field takes the source field whose name comes one step later in the
            // sequence a..z, A..Z, a0..z0, A0..E0: a from b, z from A, Z from a0, D0 from E0.
            // Adding a field means extending this shifted mapping at both ends.
            stats.a = fullStats.b;
            stats.b = fullStats.c;
            stats.c = fullStats.d;
            stats.d = fullStats.e;
            stats.e = fullStats.f;
            stats.f = fullStats.g;
            stats.g = fullStats.h;
            stats.h = fullStats.i;
            stats.i = fullStats.j;
            stats.j = fullStats.k;
            stats.k = fullStats.l;
            stats.l = fullStats.m;
            stats.m = fullStats.n;
            stats.n = fullStats.o;
            stats.o = fullStats.p;
            stats.p = fullStats.q;
            stats.q = fullStats.r;
            stats.r = fullStats.s;
            stats.s = fullStats.t;
            stats.t = fullStats.u;
            stats.u = fullStats.v;
            stats.v = fullStats.w;
            stats.w = fullStats.x;
            stats.x = fullStats.y;
            stats.y = fullStats.z;
            stats.z = fullStats.A;
            stats.A = fullStats.B;
            stats.B = fullStats.C;
            stats.C = fullStats.D;
            stats.D = fullStats.E;
            stats.E = fullStats.F;
            stats.F = fullStats.G;
            stats.G = fullStats.H;
            stats.H = fullStats.I;
            stats.I = fullStats.J;
            stats.J = fullStats.K;
            stats.K = fullStats.L;
            stats.L = fullStats.M;
            stats.M = fullStats.N;
            stats.N = fullStats.O;
            stats.O = fullStats.P;
            stats.P = fullStats.Q;
            stats.Q = fullStats.R;
            stats.R = fullStats.S;
            stats.S = fullStats.T;
            stats.T = fullStats.U;
            stats.U = fullStats.V;
            stats.V = fullStats.W;
            stats.W = fullStats.X;
            stats.X = fullStats.Y;
            stats.Y = fullStats.Z;
            stats.Z = fullStats.a0;
            stats.a0 = fullStats.b0;
            stats.b0 = fullStats.c0;
            stats.c0 = fullStats.d0;
            stats.d0 = fullStats.e0;
            stats.e0 = fullStats.f0;
            stats.f0 = fullStats.g0;
            stats.g0 = fullStats.h0;
            stats.h0 = fullStats.i0;
            stats.i0 = fullStats.j0;
            stats.j0 = fullStats.k0;
            stats.k0 = fullStats.l0;
            stats.l0 = fullStats.m0;
            stats.m0 = fullStats.n0;
            stats.n0 = fullStats.o0;
            stats.o0 = fullStats.p0;
            stats.p0 = fullStats.q0;
            stats.q0 = fullStats.r0;
            stats.r0 = fullStats.s0;
            stats.s0 = fullStats.t0;
            stats.t0 = fullStats.u0;
            stats.u0 = fullStats.v0;
            stats.v0 = fullStats.w0;
            stats.w0 = fullStats.x0;
            stats.x0 = fullStats.y0;
            stats.y0 = fullStats.z0;
            stats.z0 = fullStats.A0;
            stats.A0 = fullStats.B0;
            stats.B0 = fullStats.C0;
            stats.C0 = fullStats.D0;
            stats.D0 = fullStats.E0;
        }
        return stats;
    }
}
