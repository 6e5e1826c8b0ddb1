/*
 * Holds two kinds of static data: int constants that serve as positions, and int arrays of
 * attribute ids that those positions pick from. A caller reads one id by indexing an array with a
 * constant, as in ARR_a[RES_D4]. Nothing in the class ties a given constant to a given array, so
 * each pairing is made in the calling code. The only code is field initializers, which run once
 * when the class is initialized. Many constants share a value, and several arrays share ids, each
 * at its own positions.
 */
package resources.ids;

/**
 * Styleable attribute indices and the attribute id arrays they index into.
 */
public final class ResourceIds {

    /**
     * Each int here is a compile-time constant, so the Java compiler copies its value into every
     * class that reads it. Changing a value therefore has no effect on a user until that user is
     * recompiled. The arrays below are not copied this way. RES_A0 is 0xf, or 15, so it can only
     * index an array with at least 16 entries; on a shorter array the read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int RES_A0 = 0xf;
    public static final int RES_A2 = 0x0;
    public static final int RES_A3 = 0x4;
    public static final int RES_A5 = 0x5;
    /**
     * 0x29 is 41, so this index needs an array of at least 42 entries. ARR_l0 has exactly 42
     * entries, so index 41 is its last entry, 2130969733. Most of the shorter arrays would throw
     * on this index.
     */
    public static final int RES_A6 = 0x29;
    public static final int RES_B0 = 0x10;
    public static final int RES_B1 = 0x0;
    public static final int RES_B2 = 0x1;
    public static final int RES_B3 = 0x6;
    /**
     * RES_B5 and RES_B3 hold the same value, 6. Equal values are allowed because each index is
     * read against its own array, and the same position in two arrays can hold different ids.
     */
    public static final int RES_B5 = 0x6;
    public static final int RES_B6 = 0x2a;
    public static final int RES_C0 = 0x11;
    public static final int RES_C1 = 0x1;
    public static final int RES_C2 = 0x2;
    public static final int RES_C3 = 0x7;
    public static final int RES_C5 = 0x7;
    public static final int RES_C6 = 0x2b;
    public static final int RES_D0 = 0x12;
    public static final int RES_D1 = 0x2;
    public static final int RES_D2 = 0x3;
    public static final int RES_D3 = 0x8;
    /**
     * Like many constants here, RES_D4 is 0 and picks the first entry of an array. This fails even
     * on an empty array: reading ARR_d[0] throws ArrayIndexOutOfBoundsException, because ARR_d has
     * length 0.
     */
    public static final int RES_D4 = 0x0;
    public static final int RES_D5 = 0x8;
    public static final int RES_D6 = 0x2c;
    public static final int RES_E0 = 0x13;
    public static final int RES_E1 = 0x3;
    public static final int RES_E2 = 0x4;
    public static final int RES_E3 = 0x9;
    public static final int RES_E5 = 0x9;
    public static final int RES_E6 = 0x2d;
    public static final int RES_F0 = 0x14;
    public static final int RES_F1 = 0x4;
    public static final int RES_F2 = 0x5;
    public static final int RES_F3 = 0xa;
    public static final int RES_F5 = 0xa;
    public static final int RES_F6 = 0x2e;
    public static final int RES_G0 = 0x15;
    public static final int RES_G1 = 0x5;
    public static final int RES_G2 = 0x6;
    public static final int RES_G5 = 0xc;
    public static final int RES_G6 = 0x2f;
    public static final int RES_H0 = 0x16;
    public static final int RES_H1 = 0x6;
    public static final int RES_H2 = 0x7;
    public static final int RES_H4 = 0x0;
    public static final int RES_H5 = 0xe;
    public static final int RES_H6 = 0x30;
    public static final int RES_I0 = 0x17;
    public static final int RES_I1 = 0x7;
    public static final int RES_I2 = 0x8;
    public static final int RES_I4 = 0x1;
    public static final int RES_I6 = 0x31;
    public static final int RES_J0 = 0x18;
    public static final int RES_J1 = 0x8;
    public static final int RES_J2 = 0x9;
    /**
     * RES_J3 through the other constants ending in 3 restart at 0 several times. For example, J3=0
     * and K3=1, then M3=0 and N3=1, then Q3=0 and R3=1. The values do not run as one sequence, so
     * a constant cannot be found from its neighbours' values.
     */
    public static final int RES_J3 = 0x0;
    public static final int RES_J4 = 0x2;
    public static final int RES_J5 = 0x0;
    public static final int RES_J6 = 0x32;
    /**
     * The constants with a single capital letter after RES_, from RES_K to RES_Z, hold the
     * consecutive values 0 through 0xf: K=0, L=1 and so on up to Z=15. Together they cover sixteen
     * positions, so an array used with all of them needs at least 16 entries.
     */
    public static final int RES_K = 0x0;
    public static final int RES_K0 = 0x19;
    public static final int RES_K1 = 0x9;
    public static final int RES_K2 = 0xa;
    public static final int RES_K3 = 0x1;
    public static final int RES_K4 = 0x3;
    public static final int RES_K6 = 0x33;
    public static final int RES_L = 0x1;
    public static final int RES_L0 = 0x1a;
    public static final int RES_L1 = 0xa;
    public static final int RES_L2 = 0xb;
    public static final int RES_L4 = 0x4;
    public static final int RES_L5 = 0x0;
    public static final int RES_L6 = 0x34;
    public static final int RES_M = 0x2;
    public static final int RES_M0 = 0x1b;
    public static final int RES_M1 = 0xb;
    public static final int RES_M2 = 0xc;
    public static final int RES_M3 = 0x0;
    public static final int RES_M4 = 0x5;
    public static final int RES_M5 = 0x1;
    public static final int RES_M6 = 0x35;
    public static final int RES_N = 0x3;
    public static final int RES_N0 = 0x1c;
    public static final int RES_N1 = 0xc;
    public static final int RES_N2 = 0xd;
    public static final int RES_N3 = 0x1;
    public static final int RES_N4 = 0x6;
    public static final int RES_N5 = 0x2;
    public static final int RES_N6 = 0x36;
    public static final int RES_O = 0x4;
    public static final int RES_O0 = 0x1d;
    /**
     * In this column the values skip from 0xc (RES_N1) to 0xf (RES_O1), so no constant here holds
     * 13 or 14. Positions 13 and 14 of an array read only through these constants are never
     * reached by them.
     */
    public static final int RES_O1 = 0xf;
    public static final int RES_O2 = 0xe;
    public static final int RES_O4 = 0x7;
    public static final int RES_O5 = 0x3;
    public static final int RES_O6 = 0x37;
    public static final int RES_P = 0x5;
    public static final int RES_P0 = 0x1e;
    public static final int RES_P1 = 0x10;
    public static final int RES_P2 = 0xf;
    public static final int RES_P4 = 0x8;
    public static final int RES_P5 = 0x4;
    public static final int RES_P6 = 0x38;
    public static final int RES_Q = 0x6;
    public static final int RES_Q0 = 0x1f;
    public static final int RES_Q2 = 0x10;
    public static final int RES_Q3 = 0x0;
    public static final int RES_Q4 = 0x9;
    public static final int RES_Q5 = 0x5;
    public static final int RES_Q6 = 0x39;
    public static final int RES_R = 0x7;
    public static final int RES_R0 = 0x20;
    public static final int RES_R1 = 0x0;
    /**
     * RES_R2 is 0x13, while RES_Q2 is 0x10. No constant in this column holds 0x11 or 0x12.
     */
    public static final int RES_R2 = 0x13;
    public static final int RES_R3 = 0x1;
    public static final int RES_R5 = 0x6;
    public static final int RES_R6 = 0x3a;
    public static final int RES_S = 0x8;
    public static final int RES_S0 = 0x21;
    public static final int RES_S2 = 0x14;
    public static final int RES_S3 = 0x2;
    public static final int RES_S5 = 0x7;
    public static final int RES_S6 = 0x3b;
    public static final int RES_T = 0x9;
    public static final int RES_T0 = 0x22;
    public static final int RES_T2 = 0x15;
    public static final int RES_T4 = 0x2;
    public static final int RES_T5 = 0x8;
    public static final int RES_T6 = 0x3c;
    public static final int RES_U = 0xa;
    public static final int RES_U0 = 0x23;
    public static final int RES_U3 = 0x0;
    public static final int RES_U4 = 0x3;
    public static final int RES_U5 = 0x9;
    public static final int RES_U6 = 0x3d;
    public static final int RES_V = 0xb;
    public static final int RES_V0 = 0x24;
    public static final int RES_V2 = 0x0;
    public static final int RES_V3 = 0x1;
    public static final int RES_V4 = 0x4;
    public static final int RES_V5 = 0xa;
    /**
     * RES_V6 is 0x40, or 64, while RES_U6 is 0x3d. The values 0x3e and 0x3f are skipped, so an
     * array read with RES_V6 needs at least 65 entries, even though the constant before it needs
     * only 62.
     */
    public static final int RES_V6 = 0x40;
    public static final int RES_W = 0xc;
    public static final int RES_W0 = 0x25;
    public static final int RES_W1 = 0x0;
    public static final int RES_W2 = 0x1;
    public static final int RES_W3 = 0x2;
    public static final int RES_W4 = 0x5;
    public static final int RES_W5 = 0xb;
    public static final int RES_W6 = 0x41;
    public static final int RES_X = 0xd;
    /**
     * RES_X0 is 0x27, or 39, after RES_W0 at 0x25. The value 0x26 is skipped in this column.
     */
    public static final int RES_X0 = 0x27;
    public static final int RES_X1 = 0x1;
    public static final int RES_X2 = 0x2;
    public static final int RES_X4 = 0x6;
    public static final int RES_X5 = 0xc;
    public static final int RES_X6 = 0x42;
    public static final int RES_Y = 0xe;
    public static final int RES_Y0 = 0x28;
    public static final int RES_Y1 = 0x2;
    public static final int RES_Y2 = 0x3;
    public static final int RES_Y5 = 0xd;
    public static final int RES_Y6 = 0x43;
    public static final int RES_Z = 0xf;
    public static final int RES_Z0 = 0x29;
    public static final int RES_Z3 = 0x0;
    public static final int RES_Z5 = 0xe;
    public static final int RES_Z6 = 0x44;
    public static final int RES_a0 = 0x10;
    public static final int RES_a3 = 0x1;
    public static final int RES_a4 = 0x1;
    public static final int RES_a6 = 0xf;
    /**
     * RES_a7 through RES_e7 hold 0x45 to 0x49, or 69 to 73. RES_e7, at 73, is the largest value
     * among the constants, so it can only index an array with at least 74 entries. Most of the
     * arrays below are much shorter.
     */
    public static final int RES_a7 = 0x45;
    public static final int RES_b0 = 0x11;
    public static final int RES_b3 = 0x2;
    public static final int RES_b4 = 0x2;
    public static final int RES_b5 = 0x0;
    public static final int RES_b6 = 0x10;
    public static final int RES_b7 = 0x46;
    public static final int RES_c0 = 0x12;
    public static final int RES_c3 = 0x3;
    public static final int RES_c4 = 0x3;
    public static final int RES_c5 = 0x1;
    public static final int RES_c6 = 0x11;
    public static final int RES_c7 = 0x47;
    public static final int RES_d0 = 0x13;
    public static final int RES_d1 = 0x0;
    public static final int RES_d3 = 0x4;
    public static final int RES_d4 = 0x4;
    public static final int RES_d5 = 0x2;
    public static final int RES_d6 = 0x12;
    public static final int RES_d7 = 0x48;
    public static final int RES_e0 = 0x14;
    public static final int RES_e1 = 0x1;
    public static final int RES_e3 = 0x5;
    public static final int RES_e5 = 0x3;
    public static final int RES_e6 = 0x13;
    public static final int RES_e7 = 0x49;
    public static final int RES_f0 = 0x15;
    public static final int RES_f3 = 0x7;
    public static final int RES_f5 = 0x4;
    public static final int RES_f6 = 0x14;
    /**
     * RES_g0 is 0x17, or 23, after RES_f0 at 0x15. No constant in this column holds 0x16.
     */
    public static final int RES_g0 = 0x17;
    public static final int RES_g1 = 0x0;
    public static final int RES_g3 = 0x8;
    public static final int RES_g5 = 0x5;
    public static final int RES_g6 = 0x15;
    /**
     * RES_g7, RES_h7 and RES_i7 restart at 0, 1 and 2, apart from the 0x45 to 0x49 run above. The
     * shared ending does not mean they share an array.
     */
    public static final int RES_g7 = 0x0;
    public static final int RES_h1 = 0x1;
    public static final int RES_h3 = 0x9;
    public static final int RES_h5 = 0x6;
    public static final int RES_h6 = 0x16;
    public static final int RES_h7 = 0x1;
    public static final int RES_i1 = 0x2;
    public static final int RES_i3 = 0xa;
    public static final int RES_i5 = 0x7;
    public static final int RES_i6 = 0x17;
    public static final int RES_i7 = 0x2;
    public static final int RES_j5 = 0x8;
    public static final int RES_j6 = 0x18;
    public static final int RES_k3 = 0x0;
    public static final int RES_k5 = 0x9;
    public static final int RES_k6 = 0x19;
    public static final int RES_l = 0x0;
    public static final int RES_l3 = 0x1;
    public static final int RES_l6 = 0x1a;
    public static final int RES_m = 0x1;
    /**
     * RES_m0 is 0 and RES_n0 is 1, but RES_o0 is 3. Index 2 is skipped in this group, which then
     * runs without gaps up to RES_z0 at 0xe.
     */
    public static final int RES_m0 = 0x0;
    public static final int RES_m3 = 0x2;
    public static final int RES_m6 = 0x1b;
    public static final int RES_n = 0x2;
    public static final int RES_n0 = 0x1;
    public static final int RES_n3 = 0x3;
    public static final int RES_n6 = 0x1c;
    public static final int RES_o = 0x3;
    public static final int RES_o0 = 0x3;
    public static final int RES_o3 = 0x4;
    public static final int RES_o6 = 0x1d;
    public static final int RES_p = 0x4;
    public static final int RES_p0 = 0x4;
    public static final int RES_p3 = 0x5;
    public static final int RES_p6 = 0x1e;
    public static final int RES_q = 0x5;
    public static final int RES_q0 = 0x5;
    public static final int RES_q3 = 0x6;
    public static final int RES_q6 = 0x1f;
    public static final int RES_r = 0x6;
    public static final int RES_r0 = 0x6;
    public static final int RES_r3 = 0x7;
    public static final int RES_r6 = 0x20;
    public static final int RES_s = 0x7;
    public static final int RES_s0 = 0x7;
    public static final int RES_s2 = 0x0;
    public static final int RES_s3 = 0x8;
    public static final int RES_s6 = 0x21;
    public static final int RES_t = 0x8;
    public static final int RES_t0 = 0x8;
    public static final int RES_t2 = 0x1;
    public static final int RES_t3 = 0x9;
    public static final int RES_t6 = 0x22;
    public static final int RES_u0 = 0x9;
    public static final int RES_u2 = 0x2;
    public static final int RES_u6 = 0x23;
    public static final int RES_v0 = 0xa;
    public static final int RES_v2 = 0x3;
    public static final int RES_v5 = 0x0;
    public static final int RES_v6 = 0x24;
    public static final int RES_w = 0x0;
    public static final int RES_w0 = 0xb;
    public static final int RES_w2 = 0x4;
    public static final int RES_w3 = 0x0;
    public static final int RES_w5 = 0x1;
    public static final int RES_w6 = 0x25;
    public static final int RES_x = 0x1;
    public static final int RES_x0 = 0xc;
    public static final int RES_x2 = 0x5;
    public static final int RES_x3 = 0x1;
    public static final int RES_x4 = 0x0;
    public static final int RES_x5 = 0x2;
    public static final int RES_x6 = 0x26;
    public static final int RES_y = 0x2;
    public static final int RES_y0 = 0xd;
    public static final int RES_y1 = 0x0;
    public static final int RES_y2 = 0x6;
    public static final int RES_y3 = 0x2;
    public static final int RES_y5 = 0x3;
    public static final int RES_y6 = 0x27;
    public static final int RES_z0 = 0xe;
    public static final int RES_z1 = 0x1;
    public static final int RES_z3 = 0x3;
    public static final int RES_z5 = 0x4;
    public static final int RES_z6 = 0x28;

    /**
     * Declaring an array field final only fixes the reference; the entries can still be written
     * through the field. Such a write would be seen by every reader, since all code shares the one
     * array. ARR_a has 29 entries in ascending order, so its valid indexes are 0 to 28, or 0x0 to
     * 0x1c.
     */
    public static final int[] ARR_a = new int[] { 2130968648, 2130968655, 2130968656, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968952, 2130968971, 2130968972, 2130969004, 2130969124, 2130969132, 2130969138, 2130969139, 2130969143, 2130969162, 2130969185, 2130969315, 2130969449, 2130969499, 2130969506, 2130969507, 2130969626, 2130969630, 2130969764, 2130969778 };
    /**
     * A one-entry array like this accepts only index 0. Any constant with a value of 1 or more
     * throws ArrayIndexOutOfBoundsException when used with it.
     */
    public static final int[] ARR_b = new int[] { 16842931 };
    public static final int[] ARR_c = new int[] { 16843071 };
    /**
     * ARR_d has no entries, so its length is 0. A loop over it runs zero times, and any index read
     * from it throws.
     */
    public static final int[] ARR_d = new int[] {  };
    /**
     * Ids can sit at different positions in different arrays. 2130969124 is at index 3 here but at
     * index 13 in ARR_a, so an index chosen for one array cannot be reused on another.
     */
    public static final int[] ARR_e = new int[] { 2130968648, 2130968655, 2130968821, 2130969124, 2130969630, 2130969778 };
    public static final int[] ARR_f = new int[] { 2130969031, 2130969168 };
    public static final int[] ARR_g = new int[] { 16842994, 2130968723, 2130968726, 2130969303, 2130969304, 2130969445, 2130969570, 2130969578 };
    public static final int[] ARR_h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * ARR_i holds 16843161 at index 1, while ARR_j and ARR_o5 hold it at index 0. The same id
     * needs a different index in each array.
     */
    public static final int[] ARR_i = new int[] { 16842960, 16843161 };
    public static final int[] ARR_j = new int[] { 16843161, 16843849, 16843850, 16843851 };
    public static final int[] ARR_k = new int[] { 16842964, 16843919, 16844096, 2130969004, 2130969032, 2130969292, 2130969293, 2130969294, 2130969616 };
    public static final int[] ARR_u = new int[] { 2130969607, 2130969608, 2130969612, 2130969613 };
    public static final int[] ARR_v = new int[] { 2130969288, 2130969289, 2130969290 };
    /**
     * ARR_z is also empty, but it is a separate array object from ARR_d. Comparing the two with ==
     * gives false, even though their contents are equal.
     */
    public static final int[] ARR_z = new int[] {  };
    public static final int[] ARR_A = new int[] { 16843033, 2130969596, 2130969761, 2130969762 };
    public static final int[] ARR_B = new int[] { 16843074, 2130969755, 2130969756, 2130969757 };
    public static final int[] ARR_C = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    public static final int[] ARR_D = new int[] { 16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968984, 2130968985, 2130968986, 2130968987, 2130968989, 2130968990, 2130968991, 2130968992, 2130969008, 2130969064, 2130969100, 2130969109, 2130969213, 2130969296, 2130969673, 2130969728 };
    /**
     * This array is very long, so it can take most of the constants above. Even so, an index works
     * only while it is below ARR_E.length, which is fixed by the list written here.
     */
    public static final int[] ARR_E = new int[] { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968617, 2130968618, 2130968619, 2130968620, 2130968639, 2130968696, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968728, 2130968729, 2130968762, 2130968773, 2130968834, 2130968835, 2130968836, 2130968838, 2130968839, 2130968840, 2130968841, 2130968866, 2130968868, 2130968890, 2130968921, 2130968968, 2130968969, 2130968970, 2130968974, 2130968979, 2130968997, 2130968998, 2130969001, 2130969002, 2130969003, 2130969138, 2130969156, 2130969299, 2130969300, 2130969301, 2130969302, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969476, 2130969477, 2130969478, 2130969498, 2130969500, 2130969514, 2130969516, 2130969517, 2130969518, 2130969543, 2130969544, 2130969545, 2130969546, 2130969588, 2130969589, 2130969638, 2130969696, 2130969698, 2130969699, 2130969700, 2130969702, 2130969703, 2130969704, 2130969705, 2130969716, 2130969717, 2130969781, 2130969782, 2130969784, 2130969785, 2130969834, 2130969848, 2130969849, 2130969850, 2130969851, 2130969852, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857 };
    public static final int[] ARR_F = new int[] { 2130968637, 2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130969140, 2130969141, 2130969212, 2130969376, 2130969380, 2130969455, 2130969457, 2130969832, 2130969833 };
    public static final int[] ARR_G = new int[] { 16843065, 2130969129, 2130969163, 2130969389, 2130969563, 2130969565, 2130969793, 2130969796, 2130969801 };
    public static final int[] ARR_H = new int[] { 2130968616, 2130968657, 2130969004, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969133, 2130969385, 2130969448, 2130969468, 2130969470, 2130969471, 2130969528 };
    public static final int[] ARR_I = new int[] { 16843072, 2130968896, 2130969179, 2130969550, 2130969558 };
    public static final int[] ARR_J = new int[] { 16843039, 16843040, 16843840, 2130968657, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968688, 2130968689, 2130968690, 2130968691, 2130969117, 2130969323, 2130969324, 2130969325, 2130969468, 2130969470, 2130969471, 2130969475, 2130969550, 2130969558, 2130969562 };
    public static final int[] ARR_h0 = new int[] { 2130968621 };
    public static final int[] ARR_i0 = new int[] { 2130969513, 2130969561 };
    public static final int[] ARR_j0 = new int[] { 16843071, 16843072, 2130968739, 2130968740, 2130968741, 2130968743, 2130968744, 2130968745, 2130968912, 2130968913, 2130968915, 2130968916, 2130968918 };
    public static final int[] ARR_k0 = new int[] { 16843016, 2130968759, 2130968760, 2130968761 };
    /**
     * Counting the entries here gives 42: seven smaller ids first, then 35 larger ones. Index
     * 0x29, or 41, selects the last entry, 2130969733.
     */
    public static final int[] ARR_l0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968765, 2130968766, 2130968770, 2130968771, 2130968774, 2130968775, 2130968776, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968789, 2130968790, 2130968791, 2130968793, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130969020, 2130969130, 2130969144, 2130969148, 2130969530, 2130969550, 2130969558, 2130969567, 2130969718, 2130969733 };
    public static final int[] ARR_a1 = new int[] { 2130968764, 2130968785, 2130968786, 2130968787, 2130969547, 2130969579, 2130969580 };
    public static final int[] ARR_b1 = new int[] { 2130969164, 2130969166, 2130969167 };
    public static final int[] ARR_c1 = new int[] { 2130968810, 2130968813 };
    public static final int[] ARR_f1 = new int[] { 2130968811, 2130969354, 2130969548 };
    public static final int[] ARR_j1 = new int[] { 2130968825, 2130968826, 2130968827, 2130968919, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969049, 2130969111, 2130969379, 2130969537, 2130969539, 2130969617, 2130969764, 2130969766, 2130969767, 2130969774, 2130969777, 2130969780 };
    public static final int[] ARR_k1 = new int[] { 2130969226, 2130969227 };
    public static final int[] ARR_l1 = new int[] { 16843173, 16843551, 16844359, 2130968622, 2130969208 };
    public static final int[] ARR_m1 = new int[] { 16843015, 2130968720, 2130968730, 2130968731 };
    /**
     * ARR_n1, ARR_o1 and ARR_q1 share long runs of the same ids, but their positions drift apart.
     * ARR_n1 has 16843551 at index 13, while ARR_q1 inserts 16843189 and 16843190 after 16843072,
     * which moves the same id to index 15.
     */
    public static final int[] ARR_n1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968629, 2130968677, 2130968678, 2130968679, 2130968758, 2130968901, 2130968902, 2130968983, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969120, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969286, 2130969291, 2130969439, 2130969440, 2130969484, 2130969491, 2130969496, 2130969508, 2130969509, 2130969510, 2130969804, 2130969806, 2130969808, 2130969839 };
    public static final int[] ARR_o1 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968677, 2130968678, 2130968679, 2130968758, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968898, 2130968901, 2130968902, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969120, 2130969220, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969286, 2130969287, 2130969291 };
    public static final int[] ARR_p1 = new int[] { 2130968904, 2130969495 };
    /**
     * Since ARR_q1 has the two extra ids near its start, every later shared id sits at least two
     * positions further on than in ARR_n1. Indexes meant for ARR_n1 would read the wrong ids here.
     */
    public static final int[] ARR_q1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968629, 2130968677, 2130968678, 2130968679, 2130968758, 2130968897, 2130968901, 2130968902, 2130968967, 2130968983, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969120, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969270, 2130969271, 2130969272, 2130969273, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969286, 2130969291, 2130969439, 2130969440, 2130969484, 2130969491, 2130969496, 2130969510, 2130969806, 2130969808 };
    public static final int[] ARR_r1 = new int[] { 2130969207, 2130969615 };
    public static final int[] ARR_s1 = new int[] { 16842931, 2130969223, 2130969224, 2130969225, 2130969274, 2130969284, 2130969285 };
    public static final int[] ARR_t1 = new int[] { 2130968636, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968953, 2130968954, 2130968955, 2130969387 };
    public static final int[] ARR_u1 = new int[] { 2130968634, 2130968635, 2130968676, 2130968833, 2130968988, 2130969116, 2130969587, 2130969739 };
    /**
     * ARR_v1 holds only 2130969004. That id also sits at index 12 of ARR_a, index 2 of ARR_H and
     * index 1 of ARR_w1, so its position depends entirely on which array is read.
     */
    public static final int[] ARR_v1 = new int[] { 2130969004 };
    public static final int[] ARR_w1 = new int[] { 2130968824, 2130969004, 2130969042, 2130969043, 2130969130, 2130969567, 2130969571 };
    public static final int[] ARR_x1 = new int[] { 2130968680, 2130968681 };
    public static final int[] ARR_A1 = new int[] { 16842766, 2130968657, 2130968658, 2130968695, 2130969004, 2130969020, 2130969057, 2130969058, 2130969130, 2130969142, 2130969378, 2130969505, 2130969530, 2130969550, 2130969558, 2130969567, 2130969823 };
    /**
     * ARR_Q1 has the same single entry as the first entry of ARR_x1, 2130968680. Index 0 gives the
     * same id from either array, but only ARR_x1 accepts index 1.
     */
    public static final int[] ARR_Q1 = new int[] { 2130968680 };
    public static final int[] ARR_S1 = new int[] { 2130969196, 2130969297 };
    public static final int[] ARR_T1 = new int[] { 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107 };
    public static final int[] ARR_U1 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969099, 2130969108, 2130969109, 2130969110, 2130969813 };
    public static final int[] ARR_V1 = new int[] { 16843017, 16843264, 2130969113 };
    /**
     * ARR_Z1 and ARR_a2 share 16842755 and 16842961, but ARR_Z1 has 16842960 in between. Index 1
     * therefore gives 16842960 from ARR_Z1 and 16842961 from ARR_a2.
     */
    public static final int[] ARR_Z1 = new int[] { 16842755, 16842960, 16842961 };
    public static final int[] ARR_a2 = new int[] { 16842755, 16842961 };
    /**
     * ARR_b2 has 12 entries, so indexes 0 to 11, or 0x0 to 0xb, are valid for it.
     */
    public static final int[] ARR_b2 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] ARR_c2 = new int[] { 16843173, 16844052 };
    public static final int[] ARR_d2 = new int[] { 2130968624, 2130968692, 2130968714, 2130968920, 2130968941, 2130969157, 2130969158, 2130969159, 2130969160, 2130969466, 2130969532, 2130969533, 2130969534, 2130969841 };
    public static final int[] ARR_e2 = new int[] { 2130969323, 2130969324, 2130969325, 2130969468, 2130969470, 2130969471, 2130969473, 2130969475 };
    public static final int[] ARR_f2 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968945, 2130969114, 2130969439, 2130969441, 2130969804, 2130969806, 2130969808 };
    public static final int[] ARR_g2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968945, 2130969114, 2130969439, 2130969441, 2130969806, 2130969808, 2130969843, 2130969844, 2130969845, 2130969846, 2130969847 };
    public static final int[] ARR_h2 = new int[] { 2130968945, 2130968983, 2130969114, 2130969205, 2130969441, 2130969484, 2130969486, 2130969487, 2130969488, 2130969489, 2130969581, 2130969806 };
    public static final int[] ARR_i2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968945, 2130969114, 2130969439, 2130969441, 2130969806, 2130969808, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846 };
    public static final int[] ARR_j2 = new int[] { 2130969114, 2130969441, 2130969442, 2130969443, 2130969458, 2130969460, 2130969461, 2130969810, 2130969811, 2130969812, 2130969836, 2130969837, 2130969838 };
    public static final int[] ARR_k2 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968677, 2130968678, 2130968679, 2130968758, 2130968901, 2130968902, 2130969120, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969286, 2130969291, 2130969377, 2130969382, 2130969388, 2130969392 };
    public static final int[] ARR_l2 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968972, 2130968977, 2130969383, 2130969566 };
    public static final int[] ARR_m2 = new int[] { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] ARR_n2 = new int[] { 2130969161, 2130969165 };
    public static final int[] ARR_o2 = new int[] { 16843436, 16843437 };
    public static final int[] ARR_p2 = new int[] { 2130968650, 2130968651, 2130968652, 2130968653, 2130968657 };
    public static final int[] ARR_q2 = new int[] { 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331 };
    public static final int[] ARR_r2 = new int[] { 16843296, 16843916, 2130968996, 2130969574, 2130969575, 2130969576, 2130969577 };
    public static final int[] ARR_z2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968929, 2130969004, 2130969143, 2130969145, 2130969146, 2130969147, 2130969149, 2130969150, 2130969530, 2130969550, 2130969558, 2130969618, 2130969619, 2130969779 };
    public static final int[] ARR_U2 = new int[] { 16842766, 2130968763, 2130969547, 2130969580 };
    public static final int[] ARR_Z2 = new int[] { 16843277, 2130968657, 2130968956, 2130968957, 2130968958, 2130968959, 2130969454, 2130969515, 2130969858, 2130969859, 2130969860 };
    public static final int[] ARR_j3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969177, 2130969189, 2130969190, 2130969197, 2130969198, 2130969203 };
    public static final int[] ARR_u3 = new int[] { 16843237, 2130968742, 2130968765, 2130968767, 2130968768, 2130968769, 2130968770, 2130969530, 2130969550, 2130969558, 2130969609, 2130969618, 2130969619 };
    public static final int[] ARR_v3 = new int[] { 16843015, 2130968720, 2130968722, 2130968724, 2130968725, 2130968730, 2130968757, 2130968772, 2130969021, 2130969028, 2130969825 };
    public static final int[] ARR_G3 = new int[] { 2130969610, 2130969611 };
    public static final int[] ARR_H3 = new int[] { 2130968973, 2130968975, 2130968976, 2130968978, 2130969214 };
    public static final int[] ARR_I3 = new int[] { 2130968730, 2130969825 };
    /**
     * This pair, 2130969550 followed by 2130969558, also appears inside many longer arrays, such
     * as ARR_J, ARR_l0 and ARR_K5. There it sits at positions that differ from array to array.
     */
    public static final int[] ARR_L3 = new int[] { 2130969550, 2130969558 };
    public static final int[] ARR_O3 = new int[] { 2130969742, 2130969743, 2130969744, 2130969745, 2130969797, 2130969798, 2130969799 };
    public static final int[] ARR_P3 = new int[] { 16843958, 16844159, 2130969296 };
    /**
     * ARR_T3 and ARR_P3 differ only in their first entry. Indexes 1 and 2 give the same ids,
     * 16844159 and 2130969296, from either array.
     */
    public static final int[] ARR_T3 = new int[] { 16842804, 16844159, 2130969296 };
    public static final int[] ARR_X3 = new int[] { 2130968657, 2130968812, 2130969206 };
    public static final int[] ARR_Y3 = new int[] { 2130969316, 2130969318, 2130969448, 2130969627, 2130969765 };
    /**
     * The first five ids of ARR_e4 also appear in ARR_f4, but there each one sits one or more
     * positions further on. For example, 16842766 is at index 0 here and at index 1 in ARR_f4.
     */
    public static final int[] ARR_e4 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int[] ARR_f4 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968623, 2130968905, 2130969149, 2130969150, 2130969456, 2130969564, 2130969787 };
    public static final int[] ARR_g4 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969504, 2130969620 };
    public static final int[] ARR_h4 = new int[] { 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398 };
    public static final int[] ARR_i4 = new int[] { 2130968626, 2130968629, 2130968983, 2130969438, 2130969440, 2130969484, 2130969508, 2130969509, 2130969510, 2130969806 };
    public static final int[] ARR_j4 = new int[] { 2130969459, 2130969462 };
    public static final int[] ARR_k4 = new int[] { 2130968632, 2130968942, 2130969220, 2130969399, 2130969439, 2130969568 };
    public static final int[] ARR_l4 = new int[] { 2130968960, 2130969221 };
    public static final int[] ARR_m4 = new int[] { 2130969670, 2130969671, 2130969672 };
    public static final int[] ARR_n4 = new int[] { 16843093, 16843097, 16843173, 2130969322, 2130969550 };
    public static final int[] ARR_o4 = new int[] { 2130968614, 2130968657, 2130969004, 2130969175, 2130969176, 2130969181, 2130969182, 2130969186, 2130969187, 2130969188, 2130969200, 2130969201, 2130969202, 2130969203, 2130969211, 2130969384 };
    public static final int[] ARR_p4 = new int[] { 2130969123, 2130969184, 2130969386, 2130969468, 2130969473, 2130969475, 2130969550, 2130969558 };
    public static final int[] ARR_q4 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968698, 2130968975, 2130968976, 2130968994, 2130969004, 2130969123, 2130969176, 2130969178, 2130969180, 2130969181, 2130969182, 2130969183, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969199, 2130969201, 2130969203, 2130969204, 2130969384, 2130969550, 2130969558, 2130969621, 2130969622, 2130969623, 2130969624, 2130969788 };
    public static final int[] ARR_r4 = new int[] { 2130968807, 2130969669 };
    public static final int[] ARR_s4 = new int[] { 2130968638, 2130968980, 2130968981, 2130968982, 2130969295, 2130969373, 2130969381, 2130969444, 2130969452, 2130969464, 2130969531, 2130969591, 2130969592, 2130969593, 2130969594, 2130969595, 2130969789, 2130969790, 2130969791 };
    public static final int[] ARR_t4 = new int[] { 16843126, 16843465, 2130969465 };
    public static final int[] ARR_u4 = new int[] { 2130969606 };
    public static final int[] ARR_v4 = new int[] { 16842972, 16843551, 2130969262, 2130969439, 2130969839 };
    public static final int[] ARR_w4 = new int[] { 2130969354 };
    public static final int[] ARR_y4 = new int[] { 2130969390, 2130969827 };
    public static final int[] ARR_z4 = new int[] { 2130969467, 2130969474 };
    public static final int[] ARR_A4 = new int[] { 16842948, 16842987, 16842993, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969222, 2130969529, 2130969586, 2130969597 };
    public static final int[] ARR_B4 = new int[] { 2130969169 };
    public static final int[] ARR_C4 = new int[] { 2130968687 };
    public static final int[] ARR_E4 = new int[] { 16842804, 16843087, 16843088, 2130968657, 2130968961, 2130968963, 2130969004, 2130969112, 2130969131, 2130969448, 2130969618, 2130969619, 2130969763 };
    public static final int[] ARR_F4 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968627, 2130968628, 2130968640, 2130968647, 2130968657, 2130968814, 2130968895, 2130968962, 2130969119, 2130969123, 2130969131, 2130969151, 2130969219, 2130969511, 2130969512, 2130969540, 2130969541, 2130969542, 2130969625, 2130969634, 2130969824, 2130969840 };
    public static final int[] ARR_G4 = new int[] { 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934 };
    public static final int[] ARR_R4 = new int[] { 2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969550, 2130969558, 2130969618, 2130969619 };
    public static final int[] ARR_S4 = new int[] { 16843039, 16843040, 16843840, 2130968657, 2130968682, 2130968923, 2130969550, 2130969558 };
    public static final int[] ARR_Y4 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969121, 2130969122, 2130969209, 2130969210, 2130969391, 2130969740, 2130969741, 2130969746, 2130969747, 2130969748, 2130969752, 2130969753, 2130969754, 2130969758, 2130969759, 2130969760, 2130969793, 2130969794, 2130969795, 2130969800 };
    public static final int[] ARR_Z4 = new int[] { 2130969583, 2130969584, 2130969585 };
    public static final int[] ARR_a5 = new int[] { 16843039, 2130968612, 2130968630, 2130968654, 2130968657, 2130968658, 2130969004, 2130969374, 2130969550, 2130969558 };
    public static final int[] ARR_l5 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969499 };
    public static final int[] ARR_m5 = new int[] { 16842960, 2130968903 };
    /**
     * ARR_n5 has the same six ids, in the same order, as ARR_h. The two are still separate array
     * objects, so == between them is false while java.util.Arrays.equals is true.
     */
    public static final int[] ARR_n5 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * ARR_o5 holds only 16843161, which also appears in ARR_i and ARR_j.
     */
    public static final int[] ARR_o5 = new int[] { 16843161 };
    public static final int[] ARR_p5 = new int[] { 2130968964 };
    public static final int[] ARR_q5 = new int[] { 16843044, 16843045, 16843074, 2130969569, 2130969590, 2130969636, 2130969637, 2130969639, 2130969749, 2130969750, 2130969751, 2130969792, 2130969802, 2130969803 };
    /**
     * 2130969825 is the only entry here, and it is also the last entry of both ARR_I3 and ARR_v3.
     * So it is read with index 0 here, index 1 in ARR_I3 and index 10 in ARR_v3.
     */
    public static final int[] ARR_r5 = new int[] { 2130969825 };
    public static final int[] ARR_s5 = new int[] { 16842754, 16842994, 16843087 };
    public static final int[] ARR_t5 = new int[] { 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654, 2130969655, 2130969656, 2130969657, 2130969658, 2130969659, 2130969660, 2130969661, 2130969663, 2130969664, 2130969666, 2130969667, 2130969668 };
    public static final int[] ARR_u5 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969100, 2130969109, 2130969673, 2130969728 };
    public static final int[] ARR_I5 = new int[] { 2130969723 };
    /**
     * This long array is one of the few that can take the largest index constants. Any index used
     * on it must still stay below its length.
     */
    public static final int[] ARR_K5 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968943, 2130968944, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969029, 2130969030, 2130969033, 2130969125, 2130969126, 2130969127, 2130969128, 2130969134, 2130969135, 2130969136, 2130969137, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969492, 2130969493, 2130969494, 2130969501, 2130969502, 2130969503, 2130969550, 2130969558, 2130969599, 2130969600, 2130969601, 2130969602, 2130969603, 2130969604, 2130969605, 2130969631, 2130969632, 2130969633 };
    public static final int[] ARR_f7 = new int[] { 16842804, 2130969018, 2130969019 };
    public static final int[] ARR_j7 = new int[] { 16842927, 16843072, 2130968721, 2130968822, 2130968823, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130969315, 2130969317, 2130969375, 2130969384, 2130969446, 2130969447, 2130969499, 2130969626, 2130969628, 2130969629, 2130969764, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969775, 2130969776 };
    public static final int[] ARR_k7 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657 };
    public static final int[] ARR_l7 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969804 };
    public static final int[] ARR_m7 = new int[] { 16842960, 2130968646, 2130968899, 2130968900, 2130968999, 2130969221, 2130969436, 2130969484, 2130969598, 2130969805, 2130969807 };
    public static final int[] ARR_n7 = new int[] { 2130968903, 2130969524, 2130969525, 2130969526, 2130969527 };
    public static final int[] ARR_o7 = new int[] { 16842752, 16842970, 2130969469, 2130969472, 2130969738 };
    public static final int[] ARR_p7 = new int[] { 16842964, 2130968657, 2130968658 };
    public static final int[] ARR_q7 = new int[] { 16842948 };
    /**
     * ARR_r7, the last array, has three entries, so only indexes 0, 1 and 2 are valid for it. It
     * shares 16842960 at index 0 with ARR_m5 and ARR_m7, and 16842994 with ARR_g and ARR_s5, where
     * that id sits at index 0 and index 1.
     */
    public static final int[] ARR_r7 = new int[] { 16842960, 16842994, 16842995 };
}
