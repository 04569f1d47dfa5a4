/*
 * Holds only constant data: scalar ints from 0 to 61, and int arrays whose elements are strictly
 * ascending, made of eight-digit values near 16.8 million, ten-digit values near 2.13 billion, or
 * the smaller ones followed by the larger. Fields are declared in name order, while the values
 * follow the name sequence a…z, A…Z, a0…Z0, a1 and so on. In that sequence each array is followed
 * by a run of scalars counting up from 0 (from 1 after m1), and every value in a run lies inside
 * the index range of the array it follows.
 */
package d.b.a.c;

public final class l {

    public static final int A = 5;
    public static final int A0 = 3;
    public static final int A1 = 4;
    public static final int A2 = 3;
    public static final int A3 = 9;
    public static final int A4 = 45;
    public static final int B = 6;
    public static final int B0 = 4;
    public static final int B1 = 5;
    public static final int B2 = 4;
    public static final int B3 = 10;
    public static final int B4 = 46;
    public static final int C = 7;
    public static final int C0 = 5;
    public static final int C1 = 6;
    public static final int C2 = 5;
    public static final int C3 = 12;
    public static final int C4 = 47;
    public static final int D = 8;
    public static final int D0 = 6;
    public static final int D1 = 7;
    public static final int D2 = 6;
    public static final int D3 = 14;
    public static final int D4 = 48;
    public static final int E = 9;
    public static final int E1 = 8;
    public static final int E2 = 7;
    public static final int E4 = 49;
    public static final int F = 10;
    public static final int F0 = 0;
    public static final int F1 = 9;
    public static final int F2 = 8;
    public static final int F3 = 0;
    public static final int F4 = 50;
    public static final int G = 11;
    public static final int G0 = 1;
    public static final int G2 = 9;
    public static final int G4 = 51;
    public static final int H1 = 0;
    public static final int H3 = 0;
    public static final int H4 = 54;
    public static final int I = 0;
    public static final int I0 = 0;
    public static final int I1 = 1;
    public static final int I2 = 0;
    public static final int I3 = 1;
    public static final int I4 = 55;
    public static final int J = 1;
    public static final int J2 = 1;
    public static final int J3 = 2;
    public static final int J4 = 56;
    public static final int K = 2;
    public static final int K0 = 0;
    public static final int K1 = 0;
    public static final int K2 = 2;
    public static final int K3 = 3;
    public static final int K4 = 57;
    public static final int L = 3;
    public static final int L0 = 1;
    public static final int L1 = 1;
    public static final int L2 = 3;
    public static final int L3 = 4;
    public static final int L4 = 58;
    public static final int M = 4;
    public static final int M2 = 4;
    public static final int M3 = 5;
    public static final int M4 = 59;
    public static final int N = 5;
    public static final int N0 = 0;
    public static final int N1 = 0;
    public static final int N2 = 5;
    public static final int N3 = 6;
    public static final int N4 = 60;
    public static final int O = 6;
    public static final int O0 = 1;
    public static final int O1 = 1;
    public static final int O2 = 6;
    public static final int O3 = 7;
    public static final int O4 = 61;
    public static final int P = 7;
    public static final int P0 = 2;
    public static final int P2 = 7;
    public static final int P3 = 8;
    public static final int Q = 8;
    public static final int Q1 = 0;
    public static final int Q3 = 9;
    public static final int Q4 = 0;
    public static final int R = 9;
    public static final int R0 = 0;
    public static final int R1 = 1;
    public static final int R2 = 0;
    public static final int R3 = 10;
    public static final int R4 = 1;
    public static final int S = 10;
    public static final int S2 = 1;
    public static final int S3 = 11;
    public static final int S4 = 2;
    public static final int T = 11;
    public static final int T0 = 0;
    public static final int T1 = 0;
    public static final int T2 = 2;
    public static final int T3 = 12;
    public static final int U = 12;
    public static final int U0 = 1;
    public static final int U1 = 1;
    public static final int U2 = 3;
    public static final int U3 = 13;
    public static final int V = 13;
    public static final int V0 = 2;
    public static final int V1 = 2;
    public static final int V2 = 4;
    public static final int V3 = 14;
    public static final int W = 14;
    public static final int W0 = 3;
    public static final int W2 = 5;
    public static final int W3 = 15;
    public static final int X = 15;
    public static final int X0 = 4;
    public static final int X1 = 0;
    public static final int X2 = 6;
    public static final int X3 = 16;
    public static final int Y = 16;
    public static final int Y0 = 5;
    public static final int Y1 = 1;
    public static final int Y2 = 7;
    public static final int Y3 = 17;
    public static final int Z = 17;
    public static final int Z0 = 6;
    public static final int Z1 = 2;
    public static final int Z2 = 8;
    public static final int Z3 = 18;
    public static final int a0 = 18;
    public static final int a1 = 7;
    public static final int a2 = 3;
    public static final int a3 = 9;
    public static final int a4 = 19;
    public static final int b = 0;
    public static final int b0 = 19;
    public static final int b1 = 8;
    public static final int b2 = 4;
    public static final int b3 = 10;
    public static final int b4 = 20;
    public static final int c = 1;
    public static final int c0 = 20;
    public static final int c1 = 9;
    public static final int c2 = 5;
    public static final int c3 = 11;
    public static final int c4 = 21;
    public static final int d = 2;
    public static final int d0 = 21;
    public static final int d1 = 10;
    public static final int d2 = 6;
    public static final int d3 = 12;
    public static final int d4 = 22;
    public static final int e = 3;
    public static final int e0 = 22;
    public static final int e1 = 11;
    public static final int e2 = 7;
    public static final int e3 = 13;
    public static final int e4 = 23;
    public static final int f = 4;
    public static final int f0 = 23;
    public static final int f1 = 12;
    public static final int f2 = 8;
    public static final int f3 = 14;
    public static final int f4 = 24;
    public static final int g = 5;
    public static final int g0 = 24;
    public static final int g1 = 13;
    public static final int g2 = 9;
    public static final int g3 = 15;
    public static final int g4 = 25;
    public static final int h = 6;
    public static final int h0 = 25;
    public static final int h1 = 14;
    public static final int h2 = 10;
    public static final int h3 = 16;
    public static final int h4 = 26;
    public static final int i = 7;
    public static final int i0 = 26;
    public static final int i1 = 15;
    public static final int i2 = 11;
    public static final int i3 = 17;
    public static final int i4 = 27;
    public static final int j0 = 27;
    public static final int j1 = 16;
    public static final int j2 = 12;
    public static final int j3 = 18;
    public static final int j4 = 28;
    public static final int k = 0;
    public static final int k0 = 28;
    public static final int k1 = 19;
    public static final int k2 = 13;
    public static final int k3 = 19;
    public static final int k4 = 29;
    public static final int l = 1;
    public static final int l0 = 29;
    public static final int l1 = 20;
    public static final int l2 = 14;
    public static final int l3 = 20;
    public static final int l4 = 30;
    public static final int m0 = 30;
    public static final int m2 = 15;
    public static final int m3 = 21;
    public static final int m4 = 31;
    public static final int n = 0;
    public static final int n0 = 31;
    public static final int n1 = 1;
    public static final int n2 = 16;
    public static final int n3 = 22;
    public static final int n4 = 32;
    public static final int o = 1;
    public static final int o0 = 32;
    public static final int o1 = 2;
    public static final int o2 = 17;
    public static final int o3 = 23;
    public static final int o4 = 33;
    public static final int p = 2;
    public static final int p0 = 33;
    public static final int p1 = 3;
    public static final int p2 = 18;
    public static final int p3 = 24;
    public static final int p4 = 34;
    public static final int q = 3;
    public static final int q0 = 34;
    public static final int q1 = 4;
    public static final int q2 = 19;
    public static final int q4 = 35;
    public static final int r = 4;
    public static final int r0 = 35;
    public static final int r1 = 5;
    public static final int r2 = 20;
    public static final int r3 = 0;
    public static final int r4 = 36;
    public static final int s = 5;
    public static final int s0 = 36;
    public static final int s1 = 6;
    public static final int s3 = 1;
    public static final int s4 = 37;
    public static final int t = 6;
    public static final int t0 = 38;
    public static final int t1 = 7;
    public static final int t2 = 0;
    public static final int t3 = 2;
    public static final int t4 = 38;
    public static final int u0 = 39;
    public static final int u1 = 8;
    public static final int u3 = 3;
    public static final int u4 = 39;
    public static final int v = 0;
    public static final int v0 = 40;
    public static final int v2 = 0;
    public static final int v3 = 4;
    public static final int v4 = 40;
    public static final int w = 1;
    public static final int w1 = 0;
    public static final int w3 = 5;
    public static final int w4 = 41;
    public static final int x = 2;
    public static final int x0 = 0;
    public static final int x1 = 1;
    public static final int x2 = 0;
    public static final int x3 = 6;
    public static final int x4 = 42;
    public static final int y = 3;
    public static final int y0 = 1;
    public static final int y1 = 2;
    public static final int y2 = 1;
    public static final int y3 = 7;
    public static final int y4 = 43;
    public static final int z = 4;
    public static final int z0 = 2;
    public static final int z1 = 3;
    public static final int z2 = 2;
    public static final int z3 = 8;
    public static final int z4 = 44;
    /**
     * Eight elements, three eight-digit then five ten-digit; the run b through i covers indices 0
     * to 7 exactly, so a[g] with g=5 is 2130969082.
     */
    public static final int[] a = {
            16842964,
            16843919,
            16844096,
            2130968868,
            2130968888,
            2130969082,
            2130969083,
            2130969277
    };
    /**
     * Two elements; k=0 and l=1 are the next names in the sequence and span both indices, so j[l]
     * is 2130969081.
     */
    public static final int[] j = {
            2130969080,
            2130969081
    };
    /**
     * Seven ten-digit elements; n through t hold 0 to 6, one value per index, so m[t] is the last
     * element, 2130969421.
     */
    public static final int[] m = {
            2130968636,
            2130968646,
            2130968648,
            2130968964,
            2130969129,
            2130969161,
            2130969421
    };
    /**
     * Thirteen elements, but the run v through G (0 to 11) stops one short, so index 12, holding
     * 2130969240, has no matching scalar; u[A] with A=5 is 2130968658.
     */
    public static final int[] u = {
            16843840,
            2130968644,
            2130968655,
            2130968656,
            2130968657,
            2130968658,
            2130968659,
            2130968661,
            2130968662,
            2130968663,
            2130968945,
            2130969237,
            2130969240
    };
    public static final int[] H = {
            16842804,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968715,
            2130968716,
            2130968717,
            2130968718,
            2130968720,
            2130968721,
            2130968722,
            2130968724,
            2130968725,
            2130968726,
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968735,
            2130968736,
            2130968737,
            2130968739,
            2130968743,
            2130968744,
            2130968745,
            2130968746,
            2130968747,
            2130968748,
            2130968749,
            2130968879,
            2130968955,
            2130968967,
            2130968971,
            2130969222,
            2130969237,
            2130969240,
            2130969244,
            2130969350,
            2130969354
    };
    /**
     * Seven elements; x0 through D0 run 0 to 6 across the lowercase-to-uppercase boundary (z0=2,
     * A0=3), so w0[D0] is 2130969251.
     */
    public static final int[] w0 = {
            2130968714,
            2130968731,
            2130968732,
            2130968733,
            2130969236,
            2130969250,
            2130969251
    };
    /**
     * Two elements; F0=0 and G0=1 cover it. Its first value, 2130968653, is also the single
     * element of H0.
     */
    public static final int[] E0 = {
            2130968653,
            2130968654
    };
    /**
     * One element, matched by I0=0.
     */
    public static final int[] H0 = {
            2130968653
    };
    /**
     * Two elements, matched by K0=0 and L0=1.
     */
    public static final int[] J0 = {
            2130969000,
            2130969086
    };
    /**
     * Three elements, two eight-digit then one ten-digit; N0, O0 and P0 give 0, 1 and 2.
     */
    public static final int[] M0 = {
            16843017,
            16843264,
            2130968942
    };
    /**
     * One eight-digit element; R0 is 0.
     */
    public static final int[] Q0 = {
            16843296
    };
    /**
     * Twenty-one elements; T0 through l1 rise from 0 but jump from j1=16 to k1=19, so indices 17
     * and 18 (2130969237 and 2130969240) have no scalar, while l1=20 reaches the last element.
     */
    public static final int[] S0 = {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968644,
            2130968645,
            2130968806,
            2130968868,
            2130968966,
            2130968968,
            2130968969,
            2130968970,
            2130968972,
            2130968973,
            2130969222,
            2130969237,
            2130969240,
            2130969279,
            2130969280
    };
    /**
     * Nine elements; n1 through u1 cover indices 1 to 8, and no scalar in the run holds 0, the
     * index of the only eight-digit entry, 16843277.
     */
    public static final int[] m1 = {
            16843277,
            2130968830,
            2130968831,
            2130968832,
            2130968833,
            2130969212,
            2130969441,
            2130969442,
            2130969443
    };
    /**
     * Ten elements; w1 through F1 cover 0 to 9. Its first four values equal S0[1] to S0[4].
     */
    public static final int[] v1 = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130968984,
            2130968993,
            2130968994,
            2130969001,
            2130969002,
            2130969006
    };
    /**
     * Two elements with the same values, in the same order, as J1; H1=0 and I1=1 follow it.
     */
    public static final int[] G1 = {
            2130968694,
            2130969418
    };
    /**
     * A separate array object from G1 despite equal contents, so writing to one leaves the other
     * unchanged; K1=0 and L1=1 follow it.
     */
    public static final int[] J1 = {
            2130968694,
            2130969418
    };
    /**
     * Two elements, both also present in u, H, S0 and G3; N1=0 and O1=1 follow it.
     */
    public static final int[] M1 = {
            2130969237,
            2130969240
    };
    /**
     * Two elements; Q1 and R1 are 0 and 1. S1 holds the same pair after one extra leading value.
     */
    public static final int[] P1 = {
            16844159,
            2130969085
    };
    /**
     * Three elements; T1, U1 and V1 give 0 to 2, so S1[U1] is 16844159, equal to P1[0].
     */
    public static final int[] S1 = {
            16842804,
            16844159,
            2130969085
    };
    /**
     * Twenty-one elements; X1 through r2 run 0 to 20 with no gap, crossing from Z1=2 to a2=3, so
     * W1[a2] is 2130968868.
     */
    public static final int[] W1 = {
            16842964,
            16842973,
            16843039,
            2130968868,
            2130968949,
            2130968983,
            2130968985,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130968997,
            2130968998,
            2130968999,
            2130969003,
            2130969006,
            2130969136
    };
    /**
     * One element; t2 is 0.
     */
    public static final int[] s2 = {
            2130968980
    };
    /**
     * One element; v2 is 0.
     */
    public static final int[] u2 = {
            2130968660
    };
    /**
     * Ten values from 2130968801 to 2130968811 with 2130968806 absent, a value that appears in S0;
     * x2 through G2 cover 0 to 9.
     */
    public static final int[] w2 = {
            2130968801,
            2130968802,
            2130968803,
            2130968804,
            2130968805,
            2130968807,
            2130968808,
            2130968809,
            2130968810,
            2130968811
    };
    /**
     * Eight elements, one eight-digit then seven ten-digit; I2 through P2 give 0 to 7, so H2[P2]
     * is 2130969127.
     */
    public static final int[] H2 = {
            16843039,
            2130968608,
            2130968621,
            2130968641,
            2130968644,
            2130968645,
            2130968868,
            2130969127
    };
    /**
     * Twenty-five values counting up from 2130969295 but skipping 2130969317; R2 through p3 cover
     * indices 0 to 24, so Q2[a3] with a3=9 is 2130969304.
     */
    public static final int[] Q2 = {
            2130969295,
            2130969296,
            2130969297,
            2130969298,
            2130969299,
            2130969300,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969307,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969318,
            2130969319,
            2130969320
    };
    /**
     * Sixteen elements; the run r3 to D3 is 0 to 10, then 12 and 14, so indices 11, 13 and 15 have
     * no scalar. For example C3=12 gives q3[12], 2130968932.
     */
    public static final int[] q3 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130968932,
            2130968940,
            2130969325,
            2130969353
    };
    /**
     * One element; F3 is 0.
     */
    public static final int[] E3 = {
            2130969351
    };
    /**
     * The largest array, with sixty-two elements; H3 through O4 run 0 to 61 except 52 and 53,
     * which G4=51 and H4=54 step over, so G3[52] and G3[53], 2130969237 and 2130969240, have no
     * scalar.
     */
    public static final int[] G3 = {
            16842766,
            16842906,
            16843088,
            2130968670,
            2130968671,
            2130968672,
            2130968673,
            2130968674,
            2130968675,
            2130968676,
            2130968677,
            2130968678,
            2130968679,
            2130968680,
            2130968812,
            2130968813,
            2130968814,
            2130968815,
            2130968816,
            2130968817,
            2130968871,
            2130968872,
            2130968873,
            2130968874,
            2130968875,
            2130968876,
            2130968880,
            2130968881,
            2130968882,
            2130968883,
            2130968884,
            2130968885,
            2130968886,
            2130968951,
            2130968952,
            2130968953,
            2130968954,
            2130968958,
            2130968959,
            2130968960,
            2130968961,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969194,
            2130969195,
            2130969196,
            2130969202,
            2130969203,
            2130969204,
            2130969237,
            2130969240,
            2130969265,
            2130969266,
            2130969267,
            2130969268,
            2130969269,
            2130969287,
            2130969288,
            2130969289
    };
    /**
     * Three elements, one eight-digit then two ten-digit; Q4, R4 and S4 give 0 to 2 and are the
     * last names in the sequence.
     */
    public static final int[] P4 = {
            16842804,
            2130968877,
            2130968878
    };
}
