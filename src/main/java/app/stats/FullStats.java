package app.stats;

/**
 * One SRT statistics snapshot of a session. SrtSender.getSrtStats fills it while the caller holds
 * {@link #lock}. The fields mirror libsrt's SRT_TRACEBSTATS member by member, in its order (the
 * member name is beside each): totals since connecting, counts since the previous poll, and
 * current values such as the RTT and buffer levels.
 */
public class FullStats {
    public final Object lock = new Object();

    public long b; // msTimeStamp
    public long c; // pktSentTotal
    public long d; // pktRecvTotal
    public int e; // pktSndLossTotal
    public int f; // pktRcvLossTotal
    public int g; // pktRetransTotal
    public int h; // pktSentACKTotal
    public int i; // pktRecvACKTotal
    public int j; // pktSentNAKTotal
    public int k; // pktRecvNAKTotal
    public long l; // usSndDurationTotal
    public int m; // pktSndDropTotal
    public int n; // pktRcvDropTotal
    public int o; // pktRcvUndecryptTotal
    public long p; // byteSentTotal
    public long q; // byteRecvTotal
    public long r; // byteRcvLossTotal
    public long s; // byteRetransTotal
    public long t; // byteSndDropTotal
    public long u; // byteRcvDropTotal
    public long v; // byteRcvUndecryptTotal
    public long w; // pktSent
    public long x; // pktRecv
    public int y; // pktSndLoss
    public int z; // pktRcvLoss
    public int A; // pktRetrans
    public int B; // pktRcvRetrans
    public int C; // pktSentACK
    public int D; // pktRecvACK
    public int E; // pktSentNAK
    public int F; // pktRecvNAK
    public double G; // mbpsSendRate
    public double H; // mbpsRecvRate
    public long I; // usSndDuration
    public int J; // pktReorderDistance
    public double K; // pktRcvAvgBelatedTime
    public long L; // pktRcvBelated
    public int M; // pktSndDrop
    public int N; // pktRcvDrop
    public int O; // pktRcvUndecrypt
    public long P; // byteSent
    public long Q; // byteRecv
    public long R; // byteRcvLoss
    public long S; // byteRetrans
    public long T; // byteSndDrop
    public long U; // byteRcvDrop
    public long V; // byteRcvUndecrypt
    public double W; // usPktSndPeriod
    public int X; // pktFlowWindow
    public int Y; // pktCongestionWindow
    public int Z; // pktFlightSize
    public double a0; // msRTT
    public double b0; // mbpsBandwidth
    public int c0; // byteAvailSndBuf
    public int d0; // byteAvailRcvBuf
    public double e0; // mbpsMaxBW
    public int f0; // byteMSS
    public int g0; // pktSndBuf
    public int h0; // byteSndBuf
    public int i0; // msSndBuf
    public int j0; // msSndTsbPdDelay
    public int k0; // pktRcvBuf
    public int l0; // byteRcvBuf
    public int m0; // msRcvBuf
    public int n0; // msRcvTsbPdDelay
    public int o0; // pktSndFilterExtraTotal
    public int p0; // pktRcvFilterExtraTotal
    public int q0; // pktRcvFilterSupplyTotal
    public int r0; // pktRcvFilterLossTotal
    public int s0; // pktSndFilterExtra
    public int t0; // pktRcvFilterExtra
    public int u0; // pktRcvFilterSupply
    public int v0; // pktRcvFilterLoss
    public int w0; // pktReorderTolerance
    public long x0; // pktSentUniqueTotal
    public long y0; // pktRecvUniqueTotal
    public long z0; // byteSentUniqueTotal
    public long A0; // byteRecvUniqueTotal
    public long B0; // pktSentUnique
    public long C0; // pktRecvUnique
    public long D0; // byteSentUnique
    public long E0; // byteRecvUnique
}
