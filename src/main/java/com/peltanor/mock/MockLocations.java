/*
 * Builds two fixed sequences of points, each a MockLocationList given a text label and filled with
 * MockLocation entries made from a latitude, a longitude and a third number. Each list is an
 * anonymous subclass whose instance initializer calls add once per entry, so entries are added in
 * the order written. The first list traces a short loop of seven points. The second holds 1,099
 * entries that mostly advance south in steps of tens to hundreds of metres, mixed with repeated
 * points and with entries whose third value is much larger and whose position lies back along
 * ground already covered. The only state is the two public static final fields, which are built
 * together when the class is initialized.
 */
package com.peltanor.mock;

/**
 * The class has only static fields and no methods, so nothing here reads, copies or changes the
 * lists once they are built. Both initializers run in textual order the first time the class is
 * initialized, which happens on the first read of either field because neither holds a
 * compile-time constant. Reading the short loop therefore also builds all 1,099 entries of the
 * longer route. If any constructor or add call threw during that step, the JVM would raise
 * ExceptionInInitializerError and the class would stay unusable for the rest of the run.
 */
public class MockLocations {

    /**
     * The double braces create an anonymous subclass of MockLocationList with an instance
     * initializer. The label goes to the superclass constructor first, and the add calls run only
     * after it returns, so add must be a method MockLocationList declares or inherits. Because the
     * class is declared in a static context, it holds no reference to any MockLocations instance.
     * final fixes only the field's reference: the list object itself is shared by every reader,
     * and any code with access could still call add on it.
     */
    public static final MockLocationList aroundTheBlockRoute = new MockLocationList("Around The Block: 100 Example Street") {{
        // The first value of each entry lies in the latitude range and the second in the longitude
        // range, in decimal degrees with six places. A step of 0.000001 degree of latitude is
        // about 0.11 m, so points are placed to roughly a decimetre. Every entry in this loop
        // passes the int literal 10 as its third argument, where the longer route mostly passes
        // float literals.
        add(new MockLocation(37.762119, -122.411141, 10));
        // Worked step: latitude falls 0.000403 degree from the first point, about 45 m, while
        // longitude changes by 0.000043 degree, about 4 m. One degree of longitude here is about
        // 111.32 km times cos 37.76°, roughly 88 km, so this leg runs almost due south for about
        // 45 m.
        add(new MockLocation(37.761716, -122.411098, 10));
        // This is one of the two longest legs: longitude grows by 0.002908 degree, about 256 m
        // east, with only 17 m of northward change. Adding all six legs gives roughly 45 + 256 +
        // 147 + 93 + 255 + 102, about 900 m for the whole loop.
        add(new MockLocation(37.761869, -122.408190, 10));
        add(new MockLocation(37.762976, -122.407283, 10));
        // The heading turns here. The previous leg went about 147 m north-east; this one goes
        // about 93 m mostly west, and the next runs about 255 m further west, about 140 m north of
        // the eastward leg.
        add(new MockLocation(37.763145, -122.408319, 10));
        add(new MockLocation(37.762980, -122.411221, 10));
        // The last point ends about 6 m from the first (0.000055 degree of latitude, 0.000017 of
        // longitude), so the loop nearly closes. Nothing in this class wraps from the end back to
        // the start.
        add(new MockLocation(37.762064, -122.411124, 10));

    }};


    /**
     * This list uses the same double-brace construction as the loop, so the same rules hold: label
     * first, then one add per line in source order, and one shared mutable object behind a final
     * reference. The trailing markers run from 01 to 1099 with no gap or repeat, so each marker is
     * the entry's 1-based position among the add calls.
     */
    public static final MockLocationList grandRapidsToColumbusRoute = new MockLocationList("5-Hour Trip: Grand Rapids, MI to Columbus, OH") {{
        // The third argument mixes float literals such as 4.80f with int literals such as 5
        // throughout this list. 4.80f and 4.8f, or 4.00f and 4.0f, are the same float, so trailing
        // zeros mean nothing. A float near 165 is stored only to within about 0.000008, so extra
        // digits beyond that change nothing.
        add(new MockLocation(42.786270, -86.099327, 4.80f)); //01
        // Entries 02 to 05 share the third value 165.00009f, far above the 4.8 of entry 01. Worked
        // step from 01 to 02: latitude falls 0.000618 degree (about 69 m) and longitude rises
        // 0.000580 degree (about 47 m at roughly 81.7 km per degree here), about 83 m in all.
        add(new MockLocation(42.785652, -86.098747, 165.00009f)); //02
        add(new MockLocation(42.785610, -86.098721, 165.00009f)); //03
        add(new MockLocation(42.785569, -86.098696, 165.00009f)); //04
        // From 02 to 05 each step is tiny and uniform: latitude falls about 0.000041 degree (about
        // 4.5 m) and longitude rises about 0.000025 degree (about 2 m), a short straight line
        // heading south-east.
        add(new MockLocation(42.785529, -86.098671, 165.00009f)); //05
        // Entry 06 returns to within about 12 m of entry 01 (7 m south, 9 m east) with a third
        // value of 5. A reader going through the list in order therefore steps back about 80 m
        // from entry 05.
        add(new MockLocation(42.786205, -86.099217, 5)); //06

        // Entries 07 to 12 move first south, then east at nearly constant latitude. From 10 to 12,
        // longitude grows from -86.098709 to -86.097443, about 103 m, while latitude stays within
        // 0.00002 degree.
        add(new MockLocation(42.786240, -86.099213, 4.4f)); //07

        add(new MockLocation(42.786041, -86.099197, 4.4f)); //08

        add(new MockLocation(42.785934, -86.099197, 4.0f)); //09

        add(new MockLocation(42.785828, -86.098709, 4.0f)); //10

        add(new MockLocation(42.785843, -86.097717, 4.0f)); //11

        add(new MockLocation(42.785828, -86.097443, 4.8f)); //12

        // Entry 13 carries 65.0 and lies about 76 m west of entry 12, on the stretch just covered.
        // Entry 14 (30.0) then lies about 4 m from entry 12 again. In this list, entries with
        // larger third values often lie behind the latest small-valued entry in this way.
        add(new MockLocation(42.785814, -86.098373, 65.0f)); //13

        add(new MockLocation(42.785800, -86.097408, 30.0f)); //14

        // Entries 15 to 24 come in identical pairs. Each call still makes a separate object with
        // its own new, so unless add discards repeats, the list holds two distinct objects with
        // equal fields. Whether they compare equal depends on MockLocation's equals, which this
        // class never calls.
        add(new MockLocation(42.785370, -86.097313, 4.4f)); //15
        add(new MockLocation(42.785370, -86.097313, 4.4f)); //16

        // Pair 17/18 lies about 112 m due south of pair 15/16: latitude drops 0.001007 degree and
        // longitude does not change. Pair 19/20 lies another 0.001023 degree, about 114 m, further
        // south.
        add(new MockLocation(42.784363, -86.097313, 4.8f)); //17
        add(new MockLocation(42.784363, -86.097313, 4.8f)); //18

        add(new MockLocation(42.783340, -86.097282, 4.8f));  //19
        add(new MockLocation(42.783340, -86.097282, 4.8f));  //20

        // From pair 19/20 to pair 21/22 the heading turns east: longitude grows 0.000885 degree
        // (about 72 m) while latitude falls only 0.000198 degree (about 22 m). Pair 23/24
        // continues east by 0.00209 degree, about 171 m.
        add(new MockLocation(42.783142, -86.096397, 4.8f)); //21
        add(new MockLocation(42.783142, -86.096397, 4.8f)); //22

        add(new MockLocation(42.783157, -86.094307, 4.8f)); //23
        add(new MockLocation(42.783157, -86.094307, 4.8f)); //24

        // Entry 25 (65.0) lies about 222 m west of pair 23/24, close to the longitude of pair
        // 19/20; entry 26 then resumes east of 24. Worked step: 0.002724 degree of longitude at
        // about 81.7 km per degree gives about 222.6 m.
        add(new MockLocation(42.783289, -86.097031, 65.0f)); //25

        add(new MockLocation(42.783127, -86.092300, 4.4f)); //26
        add(new MockLocation(42.783127, -86.092300, 4.4f)); //27

        // Entry 28 (84.54607f) lies about 58 m north and 211 m west of pair 26/27, roughly 219 m
        // back. The blank lines around such entries are layout only and do not change the list.
        add(new MockLocation(42.783650, -86.094886, 84.54607f));  //28


        // Entries 29 to 34 advance east at nearly constant latitude in steps of about 67 to 142 m.
        // From 30 to 31, for example, longitude grows 0.001724 degree (about 141 m) while latitude
        // changes by 0.000015 degree, under 2 m.
        add(new MockLocation(42.783112, -86.090782, 4.00f)); //29
        add(new MockLocation(42.783112, -86.089958, 5.6f)); //30
        add(new MockLocation(42.783127, -86.088234, 4.00f)); //31

        add(new MockLocation(42.783157, -86.086502, 4.4f)); //32
        add(new MockLocation(42.783157, -86.085136, 4.8f)); //33
        add(new MockLocation(42.783157, -86.083870, 4.0f)); //34

        // Entry 35 (65.0) lies only about 8 m west of entry 29, while entry 34 is about 572 m
        // further east. It therefore jumps back almost to the start of the run before it.
        add(new MockLocation(42.783121, -86.090877, 65.0f)); //35

        // Entries 36 and 37 repeat 194.50616f and each steps about 9 m further west, so by 37 this
        // group trails entry 34 by about 590 m.
        add(new MockLocation(42.783110, -86.090988, 194.50616f));  //36

        add(new MockLocation(42.783100, -86.091096, 194.50616f));  //37

        // Entries 38 to 41 repeat one point four times, not in the usual pairs. If add keeps them
        // all, a reader stepping through the list sees four equal positions in a row.
        add(new MockLocation(42.783142, -86.083542, 4.00f)); //38
        add(new MockLocation(42.783142, -86.083542, 4.00f)); //39
        add(new MockLocation(42.783142, -86.083542, 4.00f)); //40
        add(new MockLocation(42.783142, -86.083542, 4.00f)); //41

        add(new MockLocation(42.783142, -86.083397, 4.00f)); //42
        add(new MockLocation(42.783142, -86.083397, 4.00f)); //43

        add(new MockLocation(42.783127, -86.082207, 4.00f)); //44
        add(new MockLocation(42.783127, -86.082207, 4.00f)); //45

        // Entry 46 (65.0) sits about 3 m from entries 38 to 41, back at the start of this run,
        // after pair 44/45 has moved about 109 m east.
        add(new MockLocation(42.783147, -86.083503, 65.0f)); //46

        add(new MockLocation(42.783157, -86.081070, 4.0f)); //47
        add(new MockLocation(42.783157, -86.081070, 4.0f)); //48

        // Pairs 47/48 and 49/50 differ only by 0.000046 degree of longitude, under 4 m, so these
        // four entries mark almost one spot.
        add(new MockLocation(42.783157, -86.081024, 4.0f)); //49
        add(new MockLocation(42.783157, -86.081024, 4.0f)); //50

        // Entries 51 to 54 repeat 169.07114f and each steps about 15 m west (longitude falls about
        // 0.000185 degree per entry). They start about 218 m west of pair 49/50.
        add(new MockLocation(42.783139, -86.083691, 169.07114f));  //51

        add(new MockLocation(42.783130, -86.083877, 169.07114f));  //52
        add(new MockLocation(42.783122, -86.084059, 169.07114f));  //53
        add(new MockLocation(42.783114, -86.084239, 169.07114f));  //54

        // Entry 55 uses 165.0f, which is about six float steps away from the 165.00009f of entries
        // 02 to 05, so the two values stay distinct. It lies about 164 m east of 54, and entry 56
        // is another 100 m east, within 2 m of pair 49/50.
        add(new MockLocation(42.783163, -86.082230, 165.0f)); //55

        add(new MockLocation(42.783157, -86.081009, 4.0f)); //56

        // Entries 56 to 58 lie within about 5 m of one another, with third values 4.0, 5.0 and
        // 4.8, before the route turns south.
        add(new MockLocation(42.783168, -86.080958, 5.0f)); //57

        add(new MockLocation(42.783142, -86.080963, 4.8f)); //58

        // From here the route heads south while longitude holds near -86.0808. Worked step from 59
        // to 60: latitude falls 0.001999 degree, about 222 m at roughly 111 km per degree, while
        // longitude moves 0.000015 degree, about 1 m.
        add(new MockLocation(42.782074, -86.080826, 4.0f)); //59
        add(new MockLocation(42.780075, -86.080811, 4.0f)); //60
        add(new MockLocation(42.778748, -86.080795, 4.8f)); //61
        add(new MockLocation(42.777786, -86.080795, 4.0f)); //62


        // Entries 63 and 64 lie back at latitude 42.7831, about 596 m north of entry 62 and about
        // 23 m west of entry 56. Their third values, 205.57501 and 205.57524, differ by 0.00023,
        // about fifteen float steps, so they stay distinct.
        add(new MockLocation(42.783156, -86.081286, 205.57501f));  //63
        add(new MockLocation(42.783143, -86.081608, 205.57524f));  //64

        // Entries 65 to 68 drift slightly west as they go south: over that span latitude falls
        // 0.00267 degree (about 296 m) and longitude 0.000656 degree (about 54 m).
        add(new MockLocation(42.777069, -86.080841, 4.4f)); //65
        add(new MockLocation(42.776245, -86.080963, 4.0f)); //66
        add(new MockLocation(42.775436, -86.081154, 4.0f)); //67
        add(new MockLocation(42.774399, -86.081497, 4.0f)); //68

        // Entries 69 and 72 both carry 65.0 and lie about 3 m apart, between entries 65 and 66, so
        // one spot behind the route appears twice with 70 and 71 in between.
        add(new MockLocation(42.776647, -86.080844, 65.0f)); //69

        add(new MockLocation(42.773346, -86.081970,  4.8f)); //70
        add(new MockLocation(42.772385, -86.082535, 4.0f)); // 71

        add(new MockLocation(42.776618, -86.080841, 65.0f)); //72

        // Entries 73 to 78 curve south-west with uneven steps: 75 to 76 is about 40 m, 76 to 77
        // under 9 m, and 77 to 78 about 114 m.
        add(new MockLocation(42.771423, -86.083244, 4.0f)); //73
        add(new MockLocation(42.770477, -86.084099, 4.4f)); //74
        add(new MockLocation(42.769409, -86.085243, 5.2f)); //75
        add(new MockLocation(42.769150, -86.085579, 4.0f)); //76
        add(new MockLocation(42.769089, -86.085648, 4.0f)); //77
        add(new MockLocation(42.768356, -86.086624, 4.0f)); //78

        // Entries 79 to 81 lie within about 7 m of entry 73. 93.67309f and 93.673096f differ by
        // 0.000006, less than one float step near 93 (about 0.0000076), so the compiler may round
        // them to the same float or to adjacent ones.
        add(new MockLocation(42.771412, -86.083166, 90.51359f));  //79

        add(new MockLocation(42.771402, -86.083145, 93.67309f));  //80
        add(new MockLocation(42.771392, -86.083123, 93.673096f));  //81

        // Entries 82 to 85 take longer diagonal steps. Worked step from 82 to 83: latitude falls
        // 0.001755 degree (about 195 m) and longitude 0.002311 degree (about 189 m), so the gap is
        // sqrt(195² + 189²), near 271 m.
        add(new MockLocation(42.767044, -86.088364, 4.0f)); //82
        add(new MockLocation(42.765289, -86.090675, 4.4f)); //83
        add(new MockLocation(42.763718, -86.092773, 4.4f)); //84
        add(new MockLocation(42.762177, -86.094826, 5.2f)); //85

        // Entry 86 (65.0) lies about 59 m from entry 82, the first point of the run it follows,
        // not near entry 85.
        add(new MockLocation(42.767374, -86.087794, 65.0f)); //86

        // Entries 87 to 94 continue south-west in steps of roughly 110 to 230 m. From 88 to 89,
        // for example, latitude falls 0.000732 degree (about 81 m) and longitude 0.002655 degree
        // (about 217 m), about 232 m in all.
        add(new MockLocation(42.761108, -86.096550, 4.4f)); //87
        add(new MockLocation(42.760223, -86.098892, 4.4f)); //88
        add(new MockLocation(42.759491, -86.101547, 4.0f)); //89
        add(new MockLocation(42.758835, -86.104019, 4.0f)); //90
        add(new MockLocation(42.758362, -86.105728, 4.0f)); //91
        add(new MockLocation(42.758041, -86.107002, 4.4f)); //92
        add(new MockLocation(42.757462, -86.109093, 4.0f)); //93
        add(new MockLocation(42.756805, -86.111427, 4.4f)); //94

        // Entry 95 (65.0) and entry 96 (125.47675f) lie about 4 m apart, between entries 88 and
        // 89, so both point back into the middle of the run 87 to 94.
        add(new MockLocation(42.759805, -86.100287, 65.0f)); //95

        add(new MockLocation(42.759839, -86.100298, 125.47675f));  //96


        // Entries 97 to 99 resume from entry 94, each about 227 to 263 m on.
        add(new MockLocation(42.755737, -86.113800, 4.4f)); //97
        add(new MockLocation(42.754242, -86.115982, 4.0f)); //98
        add(new MockLocation(42.752563, -86.118263, 4.0f)); //99

        // Entries 100 to 127 form one run that starts between entries 94 and 97 and creeps
        // south-south-west in shrinking steps, from about 33 m between 100 and 101 down to about
        // 11 m between 126 and 127.
        add(new MockLocation(42.756117, -86.112857, 350.5594f));  //100
        // From 101 on the third values come in near-equal pairs that rise slowly from 374.91144 to
        // 375.12738. For example, 101 and 102 differ by 0.00018, about six float steps near 375,
        // while 102 to 103 jumps by 0.0397.
        add(new MockLocation(42.755832, -86.112986, 374.91144f));  //101
        add(new MockLocation(42.755615, -86.113084, 374.91162f));  //102
        add(new MockLocation(42.755403, -86.113179, 374.95132f));  //103
        add(new MockLocation(42.755201, -86.113270, 374.95172f));  //104
        add(new MockLocation(42.755004, -86.113359, 374.9709f));  //105
        add(new MockLocation(42.754816, -86.113444, 374.97120f));  //106
        add(new MockLocation(42.754632, -86.113527, 374.98392f));  //107
        add(new MockLocation(42.754457, -86.113607, 374.98430f));  //108
        add(new MockLocation(42.754286, -86.113684, 374.98663f));  //109
        add(new MockLocation(42.754122, -86.113758, 374.98720f));  //110
        add(new MockLocation(42.753963, -86.113830, 374.99216f));  //111
        add(new MockLocation(42.753810, -86.113899, 374.99255f));  //112
        add(new MockLocation(42.753659, -86.113967, 375.01910f));  //113
        add(new MockLocation(42.753517, -86.114031, 375.01923f));  //114
        add(new MockLocation(42.753377, -86.114094, 375.03745f));  //115
        add(new MockLocation(42.753244, -86.114154, 375.03787f));  //116
        add(new MockLocation(42.753113, -86.114213, 375.05475f));  //117
        add(new MockLocation(42.752989, -86.114269, 375.05487f));  //118
        add(new MockLocation(42.752868, -86.114324, 375.06410f));  //119
        add(new MockLocation(42.752752, -86.114376, 375.06442f));  //120
        add(new MockLocation(42.752639, -86.114428, 375.07382f));  //121
        add(new MockLocation(42.752530, -86.114476, 375.07430f));  //122
        add(new MockLocation(42.752425, -86.114524, 375.08292f));  //123
        add(new MockLocation(42.752324, -86.114570, 375.08316f));  //124
        add(new MockLocation(42.752223, -86.114615, 375.12700f));  //125
        add(new MockLocation(42.752129, -86.114657, 375.12730f));  //126
        // Across 28 entries the run covers only about 0.004078 degree of latitude, about 453 m,
        // and it ends about 300 m east of entry 99.
        add(new MockLocation(42.752039, -86.114698, 375.12738f));  //127

        // Entries 128 to 134 are out of order by latitude. 129 and 130 (10.0) lie about 150 m and
        // 120 m north-east of 128, and 132 (5) falls between 128 and 131, so the list steps back
        // and forth before pair 133/134 moves on.
        add(new MockLocation(42.750717, -86.120880, 4.0f)); //128
        add(new MockLocation(42.751619, -86.119517, 10.0f)); //129
        add(new MockLocation(42.751412, -86.119774, 10.0f)); //130
        add(new MockLocation(42.748825, -86.123550, 4.8f)); //131
        add(new MockLocation(42.750318, -86.121388, 5)); //132
        add(new MockLocation(42.746765, -86.126465, 4.0f)); //133
        add(new MockLocation(42.746765, -86.126465, 4.0f)); //134
        // Entries 135 and 136 (about 206.5) lie about 530 m north-east of pair 133/134, back
        // between entries 128 and 131.
        add(new MockLocation(42.750042, -86.121725, 206.50636f));  //135
        add(new MockLocation(42.749943, -86.121812, 206.50781f));  //136
        // Entries 137 to 146 come in pairs and 147 appears once, stepping south-west. Worked step
        // from 137 to 139: latitude falls 0.001922 degree (about 213 m) and longitude 0.002579
        // degree (about 211 m), roughly 300 m.
        add(new MockLocation(42.744827, -86.129074, 4.0f)); //137
        add(new MockLocation(42.744827, -86.129074, 4.0f)); //138
        add(new MockLocation(42.742905, -86.131653, 4.0f)); //139
        add(new MockLocation(42.742905, -86.131653, 4.0f)); //140
        add(new MockLocation(42.740982, -86.134262, 4.4f)); //141
        add(new MockLocation(42.740982, -86.134262, 4.4f)); //142
        add(new MockLocation(42.739044, -86.136864, 4.0f)); //143
        add(new MockLocation(42.739044, -86.136864, 4.0f)); //144
        add(new MockLocation(42.737122, -86.139473, 4.0f)); //145
        add(new MockLocation(42.737122, -86.139473, 4.0f)); //146
        add(new MockLocation(42.735199, -86.142075, 4.0f)); //147

        // Entries 148 to 154 lie about 1.7 km north-east of entry 147, between entries 133 and
        // 137, and move in even steps of about 5 m. 148 carries 161.36594f and the rest rise from
        // 189.28311 to 189.4554 in near-equal pairs.
        add(new MockLocation(42.745824, -86.127630, 161.36594f));  //148
        add(new MockLocation(42.745779, -86.127650, 189.28311f));  //149
        add(new MockLocation(42.745734, -86.127670, 189.28316f));  //150
        add(new MockLocation(42.745689, -86.127690, 189.32158f));  //151
        add(new MockLocation(42.745646, -86.127710, 189.32166f));  //152
        add(new MockLocation(42.745602, -86.127730, 189.45534f));  //153
        add(new MockLocation(42.745558, -86.127750, 189.4554f));  //154

        // Entries 155 to 157 interleave: the list goes about 230 m south from 155 to 156, then
        // about 103 m back north to 157.
        add(new MockLocation(42.735356, -86.141656, 5.0f)); //155

        add(new MockLocation(42.733276, -86.144699, 4.0f)); //156

        add(new MockLocation(42.734203, -86.143297, 5.0f)); //157

        // Entries 158 to 163 take steps of about 300 m. From 160 to 161, for example, latitude
        // falls 0.002411 degree (about 268 m) and longitude 0.001648 degree (about 135 m).
        add(new MockLocation(42.731400, -86.147346, 4.0f)); //158
        add(new MockLocation(42.729187, -86.150078, 4.4f)); //159
        add(new MockLocation(42.726898, -86.152046, 5.2f)); //160
        add(new MockLocation(42.724487, -86.153694, 5.2f)); //161
        add(new MockLocation(42.722092, -86.155258, 5.2f)); //162
        add(new MockLocation(42.722092, -86.155258, 5.2f)); //163

        // Entries 164 and 165 carry about 913.27 and lie about 1.44 km north-east of pair 162/163,
        // back between entries 156 and 158. The step from 164 to 165 is itself about 144 m.
        add(new MockLocation(42.732903, -86.145436, 913.26715f));  //164
        add(new MockLocation(42.732120, -86.146842, 913.26770f));  //165

        // Entries 166 to 175 come in pairs and 176 appears once, picking up from pair 162/163 and
        // stepping about 300 m each toward the south-south-west.
        add(new MockLocation(42.719666, -86.156937, 5.2f)); //166
        add(new MockLocation(42.719666, -86.156937, 5.2f)); //167
        add(new MockLocation(42.717209, -86.158577, 5.2f)); //168
        add(new MockLocation(42.717209, -86.158577, 5.2f)); //169
        add(new MockLocation(42.714798, -86.160225, 5.2f)); //170
        add(new MockLocation(42.714798, -86.160225, 5.2f)); //171
        add(new MockLocation(42.712372, -86.161850, 4.4f)); //172
        add(new MockLocation(42.712372, -86.161850, 4.4f)); //173
        add(new MockLocation(42.709930, -86.163490, 4.4f)); //174
        add(new MockLocation(42.709930, -86.163490, 4.4f)); //175
        add(new MockLocation(42.707474, -86.165138, 4.4f)); //176
        
        // Entries 177 to 183 move north, against the southward trend of the route, by about 7 m
        // per entry, between entries 166 and 168. 177 carries 162.64014f and the rest rise from
        // 319.78458 to 320.39783. The extra spaces inside the parentheses change nothing.
        add(new MockLocation (42.717984, -86.158113, 162.64014f));   //177
        add(new MockLocation ( 42.718048, -86.158157, 319.78458f ));  //178
        add(new MockLocation ( 42.718111, -86.158200, 319.78490f ));  //179
        add(new MockLocation ( 42.718174, -86.158243, 319.78943f ));  //180
        add(new MockLocation ( 42.718236, -86.158286, 319.78964f ));  //181
        add(new MockLocation ( 42.718300, -86.158329, 320.39746f ));  //182
        add(new MockLocation ( 42.718361, -86.158371, 320.39783f ));  //183

 
        // Entries 184 to 186 interleave: 184 (10.0) lies about 58 m north-east of 176, 185 about
        // 360 m south-west of 184, and 186 about 180 m back north-east of 185.
        add(new MockLocation (42.707850, -86.164647, 10.0f)); //184
        add(new MockLocation (42.705032, -86.166786, 4.4f)); //185
        add(new MockLocation (42.706450, -86.165725, 5.0f)); //186

        // Entries 187 to 191 bend from south-west to due south. Longitude moves 0.001335 degree
        // from 187 to 188 but only 0.000046 from 190 to 191, while each step lowers latitude by
        // about 285 to 303 m.
        add(new MockLocation (42.702652, -86.168373, 4.4f)); //187
        add(new MockLocation (42.700089, -86.169708, 4.4f)); //188
        add(new MockLocation (42.697433, -86.170456, 5.2f)); //189
        add(new MockLocation (42.694733, -86.170609, 5.2f)); //190
        add(new MockLocation (42.692001, -86.170563, 5.2f)); //191
        
        // Entries 192 and 193 share 196.60475f and lie about 1.36 km north of entry 191, between
        // entries 185 and 187.
        add(new MockLocation (42.704002, -86.167338, 196.60475f));  //192 
        add(new MockLocation (42.703924, -86.167358, 196.60475f));  //193

        // Entries 194 to 200 run due south at nearly fixed longitude, each step lowering latitude
        // by about 0.00272 degree (about 301 m); the last point appears twice.
        add(new MockLocation (42.689011, -86.170456, 4.8f)); //194
        add(new MockLocation (42.686295, -86.170380, 4.0f)); //195
        add(new MockLocation (42.683563, -86.170296, 4.0f)); //196
        add(new MockLocation (42.680847, -86.170197, 4.0f)); //197
        add(new MockLocation (42.678131, -86.170097, 4.0f)); //198
        add(new MockLocation (42.675415, -86.170013, 4.0f)); //199
        add(new MockLocation (42.675415, -86.170013, 4.0f)); //200

        // Entries 201 to 225 follow the same pattern as 100 to 127. 201 carries 203.90926f, then
        // 202 to 225 rise slowly from 427.83307 to 427.93015, while the points creep south in
        // shrinking steps from about 36 m down to about 13 m.
        add(new MockLocation (42.688175, -86.170399, 203.90926f));  //201
        add(new MockLocation (42.687847, -86.170360, 427.83307f));  //202
        add(new MockLocation (42.687535, -86.170323, 427.83316f));  //203
        add(new MockLocation (42.687234, -86.170287, 427.85510f));  //204
        add(new MockLocation (42.686948, -86.170253, 427.85520f));  //205
        add(new MockLocation (42.686674, -86.170220, 427.86860f));  //206
        add(new MockLocation (42.686412, -86.170189, 427.86993f));  //207
        add(new MockLocation (42.686161, -86.170159, 427.87643f));  //208
        add(new MockLocation (42.685922, -86.170131, 427.87778f));  //209
        add(new MockLocation (42.685692, -86.170104, 427.89062f));  //210
        add(new MockLocation (42.685473, -86.170077, 427.89185f));  //211
        add(new MockLocation (42.685264, -86.170053, 427.89530f));  //212
        add(new MockLocation (42.685064, -86.170029, 427.89575f));  //213
        add(new MockLocation (42.684872, -86.170006, 427.90150f));  //214
        add(new MockLocation (42.684690, -86.169984, 427.90225f));  //215
        add(new MockLocation (42.684515, -86.169963, 427.90686f));  //216
        add(new MockLocation (42.684348, -86.169943, 427.90717f));  //217
        add(new MockLocation (42.684187, -86.169924, 427.91614f));  //218
        add(new MockLocation (42.684034, -86.169906, 427.91672f));  //219
        add(new MockLocation (42.683888, -86.169889, 427.92053f));  //220
        add(new MockLocation (42.683748, -86.169872, 427.92114f));  //221
        add(new MockLocation (42.683615, -86.169856, 427.92175f));  //222
        add(new MockLocation (42.683487, -86.169841, 427.92206f));  //223
        add(new MockLocation (42.683365, -86.169826, 427.92892f));  //224
        // The run ends here, having moved from between entries 194 and 195 to between 196 and 197,
        // about 547 m of ground the small-valued entries had already covered.
        add(new MockLocation ( 42.683248, -86.169812, 427.93015f ));  //225

        // Entries 226 to 228 (30.0, 30.0, 5.0) lie about 87 m, 68 m and 40 m north of pair
        // 199/200, with steps of about 20 m and 28 m between them.
        add(new MockLocation ( 42.676202, -86.169965, 30.0f ));  //226
        add(new MockLocation ( 42.676025, -86.169963, 30.0f ));  //227
        add(new MockLocation ( 42.675776, -86.169938, 5.0f ));  //228

        // Entries 229 to 240 go south-west, mostly in pairs. Entry 231 (5.0) lies about 180 m
        // north of pair 229/230, behind it, before pair 232/233 carries on.
        add(new MockLocation (42.672699, -86.170250, 4.0f)); //229
        add(new MockLocation (42.672699, -86.170250, 4.0f)); //230
        add(new MockLocation (42.674309, -86.169933, 5.0f)); //231
        add(new MockLocation (42.670013, -86.171043, 4.0f)); //232
        add(new MockLocation (42.670013, -86.171043, 4.0f)); //233
        add(new MockLocation (42.667526, -86.172531, 4.8f)); //234
        add(new MockLocation (42.667526, -86.172531, 4.8f)); //235
        add(new MockLocation (42.665268, -86.174561, 5.2f)); //236
        add(new MockLocation (42.665268, -86.174561, 5.2f)); //237
        add(new MockLocation (42.663284, -86.177048 , 4.0f)); //238
        add(new MockLocation (42.663284, -86.177048, 4.0f)); //239
        add(new MockLocation (42.661377, -86.179672, 4.8f)); //240

        // Entries 241 and 242 (about 851.69) lie about 2 m apart, about 44 m from entry 231 and
        // about 1.6 km north-east of entry 240. Entry 243 (852.0509f) lies about 700 m further
        // south-west.
        add(new MockLocation (42.673911, -86.169946, 851.6836f));  //241
        add(new MockLocation (42.673927, -86.169947, 851.69073f));  //242

        add(new MockLocation (42.669370, -86.175898, 852.0509f));  //243

        // Entry 244 (30.0) lies about 45 m east of entry 240. Entry 245 moves on about 340 m, and
        // entry 246 (5.0) falls back about 180 m toward 244.
        add(new MockLocation (42.661466, -86.179135, 30.0f)); //244

        add(new MockLocation (42.659302, -86.182030, 4.8f)); //245

        add(new MockLocation (42.660573, -86.180684, 5.0f)); //246

        add(new MockLocation (42.656845, -86.183594, 5.2f)); //247

        // Entries 247 to 251 head south-south-west in steps of about 300 m. From 248 to 249,
        // latitude falls 0.002624 degree (about 291 m) and longitude 0.001098 degree (about 90 m).
        add(new MockLocation (42.654266, -86.184708, 4.0f)); //248
        add(new MockLocation (42.651642, -86.185806, 5.2f)); //249
        add(new MockLocation (42.648788, -86.187012, 5.2f)); //250
        add(new MockLocation (42.646179, -86.188103, 5.2f)); //251

        // Entries 252 and 253 (about 437.32) lie about 1.37 km north of entry 251, between entries
        // 245 and 247, and about 67 m apart.
        add(new MockLocation (42.658165, -86.184181, 437.32312f));  //252
        add(new MockLocation (42.657964, -86.184953, 437.32343f));  //253

        // Entries 254 to 258 keep steps of about 300 m and curve south-west; from 257 to 258
        // longitude falls 0.00267 degree, about 219 m.
        add(new MockLocation (42.643600, -86.189240, 4.0f)); //254
        add(new MockLocation (42.641037, -86.190338, 4.0f)); //255
        add(new MockLocation (42.638443, -86.191505, 4.0f)); //256
        add(new MockLocation (42.636154, -86.193489, 4.0f)); //257
        add(new MockLocation (42.634308, -86.196159, 4.0f)); //258

        // Entries 259 to 265 alternate. 259 (422.9954f) lies about 25 m from entry 255, pairs
        // 260/261 and 263/264 lie between 255 and 256, and the identical entries 262 and 265 sit
        // between the two pairs, so the list bounces between points nearly 1 km apart.
        add(new MockLocation (42.641114, -86.190629, 422.9954f));  //259

        // Each pair has equal third values, 523.8587f and then 523.8607f. The two pairs differ by
        // 0.002, about 33 float steps at this size.
        add(new MockLocation (42.639654, -86.191247, 523.8587f));  //260
        add(new MockLocation (42.639221, -86.191271, 523.8587f));  //261

        add(new MockLocation (42.632446, -86.198883, 3.2f)); //262

        add(new MockLocation (42.638800, -86.191295, 523.8607f));  //263
        add(new MockLocation (42.638393, -86.191317, 523.8607f));  //264

        // Entry 266 (30.0) lies about 72 m north-east of 262/265. Entries 267 to 269 then go
        // south-west, repeat one point, and come back about 212 m north-east with 269 (5.0).
        add(new MockLocation (42.632446, -86.198883, 3.2f)); //265

        add(new MockLocation (42.632797, -86.198151, 30.0f)); //266

        add(new MockLocation ( 42.630585, -86.201576, 4.0f )); //267

        add(new MockLocation ( 42.630585, -86.201576, 4.0f )); //268

        add(new MockLocation ( 42.631844, -86.199636, 5.0f)); //269

        add(new MockLocation (42.628738, -86.204277, 4.4f)); //270
        add(new MockLocation (42.628738, -86.204277, 4.4f)); //271
        add(new MockLocation (42.626892, -86.206985, 4.0f)); //272
        add(new MockLocation (42.626892, -86.206985, 4.0f)); //273
        add(new MockLocation (42.625061, -86.209679, 5.2f)); //274
        add(new MockLocation (42.625061, -86.209679, 5.2f)); //275
        add(new MockLocation (42.623215, -86.212387, 4.0f)); //276
        add(new MockLocation (42.623215, -86.212387, 4.0f)); //277
        // Entries 278 and 280 (65.0) lie about 2 m apart, about 1.37 km north-east of pair 276/277
        // and about 45 m from entry 269. Entry 279 between them continues the run further south.
        add(new MockLocation (42.631556, -86.200030, 65.0f)); //278
        add(new MockLocation (42.621231, -86.214882, 5.2f)); //279
        add(new MockLocation (42.631543, -86.200046, 65.0f)); //280
        add(new MockLocation (42.618942, -86.216881, 4.0f)); //281
        add(new MockLocation (42.616455, -86.218346, 5.2f)); //282
        add(new MockLocation (42.613556, -86.219254, 4.0f)); //283
        add(new MockLocation (42.610825, -86.219467, 4.0f)); //284
        add(new MockLocation (42.608109, -86.219101, 3.2f)); //285
        // Entry 286 (65.0) lies about 57 m from entry 281, while the latest entry, 285, is about
        // 1.27 km further south. Single 65.0 entries follow at 293, 306, 313 and 320, each after a
        // run of six or twelve entries.
        add(new MockLocation (42.619408, -86.216571, 65.0f)); //286
        // Entries 287 to 292 step south about 300 m each. From 289 to 290, for example, latitude
        // falls 0.002701 degree (about 300 m) and longitude 0.000412 degree (about 34 m).
        add(new MockLocation (42.605377, -86.218704, 4.0f)); //287
        add(new MockLocation (42.602676, -86.218277, 4.8f)); //288
        add(new MockLocation (42.599976, -86.217873, 4.0f)); //289
        add(new MockLocation (42.597275, -86.217461, 4.8f)); //290
        add(new MockLocation (42.594559, -86.217041, 4.0f)); //291
        add(new MockLocation (42.591873, -86.216629, 4.0f)); //292
        // Entry 293 (65.0) lies about 29 m from entry 287, the start of the run before it, so the
        // list jumps back about 1.47 km north.
        add(new MockLocation (42.605121, -86.218644, 65.0f)); //293
        // Entries 294 to 305 come in pairs and advance south in steps of about 300 m. From 296 to
        // 298 the heading drifts slightly east, and from 300 on it drifts back west.
        add(new MockLocation (42.589157, -86.216209,  3.6f)); //294
        add(new MockLocation (42.589157, -86.216209,  3.6f)); //295
        add(new MockLocation (42.586456, -86.215805,  3.6f)); //296
        add(new MockLocation (42.586456, -86.215805,  3.6f)); //297
        add(new MockLocation (42.583740, -86.215530, 3.6f)); //298
        add(new MockLocation (42.583740, -86.215530, 3.6f)); //299
        add(new MockLocation (42.581055, -86.215858,  3.2f)); //300
        add(new MockLocation (42.581055, -86.215858,  3.2f)); //301
        add(new MockLocation (42.578430, -86.216820,  4.8f)); //302
        add(new MockLocation (42.578430, -86.216820,  4.8f)); //303
        add(new MockLocation (42.575867, -86.218002, 4.8f)); //304
        add(new MockLocation (42.575867, -86.218002, 4.8f)); //305
        // Entry 306 (65.0) lies between entries 294 and 296, about 1.33 km north of pair 304/305.
        add(new MockLocation (42.587859, -86.216000, 65.0f)); //306
        add(new MockLocation (42.573303, -86.219208, 4.8f)); //307
        add(new MockLocation (42.570389, -86.220169, 3.6f)); //308
        add(new MockLocation (42.567673, -86.220390, 3.2f)); //309
        add(new MockLocation (42.564972, -86.220284,  5.2f)); //310
        add(new MockLocation (42.562241, -86.220123, 3.6f)); //311
        add(new MockLocation (42.559540, -86.219955, 3.6f)); //312
        // Entries 313 and 320 repeat the pattern: 313 lies about 20 m from entry 307, and 320 lies
        // between entries 314 and 315, each well north of the entry just before it.
        add(new MockLocation (42.573132, -86.219299, 65.0f)); //313
        add(new MockLocation (42.556808, -86.219795, 3.2f)); //314
        add(new MockLocation (42.554108, -86.219650, 3.6f)); //315
        add(new MockLocation (42.551407, -86.219482, 3.6f)); //316
        add(new MockLocation (42.548676, -86.219337, 3.6f)); //317
        add(new MockLocation (42.545975, -86.219193, 3.6f)); //318
        add(new MockLocation (42.543243, -86.219055, 3.2f)); //319
        add(new MockLocation (42.555537, -86.219696, 65.0f)); //320
        add(new MockLocation (42.540527, -86.218994, 3.6f)); //321
        add(new MockLocation (42.537796, -86.218925, 3.6f)); //322
        add(new MockLocation (42.535065, -86.218880, 3.2f)); //323
        add(new MockLocation (42.532349, -86.218834, 3.6f)); //324
        add(new MockLocation (42.529633, -86.218765, 3.6f)); //325
        add(new MockLocation (42.526642, -86.218704, 5.2f)); //326

        // Entry 327 (127.55019f) lies about 8 m from entry 321. Entries 328 to 331 carry 4000.0f,
        // the largest third value in either list, and move south-south-east from 327 in steps that
        // halve each time: latitude falls 0.007073, 0.003526, 0.001764 and 0.000881 degree (about
        // 785, 391, 196 and 98 m).
        add(new MockLocation (42.540478, -86.218920, 127.55019f));  //327
        add(new MockLocation (42.533405, -86.216810, 4000.0f));  //328
        add(new MockLocation (42.529879, -86.215758, 4000.0f));  //329
        add(new MockLocation (42.528115, -86.215232, 4000.0f));  //330
        add(new MockLocation (42.527234, -86.214969, 4000.0f));  //331

        // Entries 332 to 335 come in pairs about 470 m west-south-west of entry 331, and continue
        // from entry 326 at the usual step of about 300 m.
        add(new MockLocation ( 42.523926, -86.218597, 3.2f )); //332
        add(new MockLocation ( 42.523926, -86.218597, 3.2f )); //333
        add(new MockLocation ( 42.521194, -86.218552, 3.2f )); //334
        add(new MockLocation ( 42.521194, -86.218552, 3.2f )); //335
        // Entry 336 (5.0) lies about 72 m north of pair 332/333 and about 375 m north of pair
        // 334/335, so it points back into the gap between entries 326 and 332.
        add(new MockLocation (42.524571, -86.218562,  5.0f)); //336

        // Entries 337 to 344 come in pairs, each new point about 0.0027 degree (about 300 m) south
        // of the last, with longitude near -86.2184.
        add(new MockLocation (42.518494, -86.218506, 3.6f)); //337
        add(new MockLocation (42.518494, -86.218506, 3.6f)); //338
        add(new MockLocation (42.515778, -86.218452,  4.8f)); //339
        add(new MockLocation (42.515778, -86.218452,  4.8f)); //340
        add(new MockLocation (42.513077, -86.218407, 3.6f)); //341
        add(new MockLocation (42.513077, -86.218407, 3.6f)); //342
        add(new MockLocation (42.510361, -86.218361,  3.6f)); //343
        add(new MockLocation (42.510361, -86.218361,  3.6f)); //344

        // Entry 345 (145.31903f) lies about 1.55 km north of pair 343/344 and about 30 m from
        // entry 336.
        add(new MockLocation (42.524304, -86.218543, 145.31903f));  //345

        // Entries 346 to 351 begin a gentle turn west. Longitude falls 0.000252 degree from 346 to
        // 347 but 0.00056 to 0.00075 degree per step from 348 on, while each step still lowers
        // latitude by about 300 m.
        add(new MockLocation (42.507629, -86.218330, 3.6f)); //346
        add(new MockLocation (42.504929, -86.218582, 5.6f)); //347
        add(new MockLocation (42.502243, -86.219139, 3.6f)); //348
        add(new MockLocation (42.499542, -86.219856, 3.6f)); //349
        add(new MockLocation (42.496857, -86.220573, 3.6f)); //350
        add(new MockLocation (42.494171, -86.221321, 3.6f)); //351


        // Entries 352 to 356 lie between 346 and 347, starting about 90 m south of 346. 352
        // carries 138.0264f and 353 to 356 repeat 144.20883f, each stepping about 8 m
        // south-south-west.
        add(new MockLocation (42.506815, -86.218359, 138.02640f));  //352
        add(new MockLocation (42.506750, -86.218407, 144.20883f));  //353
        add(new MockLocation (42.506685, -86.218454, 144.20883f));  //354
        add(new MockLocation (42.506621, -86.218501, 144.20883f));  //355
        add(new MockLocation (42.506558, -86.218547, 144.20883f));  //356


        // Entries 357 to 368 come in pairs and step about 295 to 330 m south, with longitude
        // changing by at most 0.000336 degree (about 28 m) per step.
        add(new MockLocation (42.491516, -86.222038, 3.2f)); //357
        add(new MockLocation (42.491516, -86.222038, 3.2f)); //358
        add(new MockLocation (42.488815, -86.222374, 4.8f)); //359
        add(new MockLocation (42.488815, -86.222374, 4.8f)); //360
        add(new MockLocation (42.486099, -86.222374, 5.2f)); //361
        add(new MockLocation (42.486099, -86.222374, 5.2f)); //362
        add(new MockLocation (42.483139, -86.222420,  3.2f)); //363
        add(new MockLocation (42.483139, -86.222420,  3.2f)); //364
        add(new MockLocation (42.480408, -86.222435, 3.2f)); //365
        add(new MockLocation (42.480408, -86.222435, 3.2f)); //366
        add(new MockLocation (42.477753, -86.222450,  3.2f)); //367
        add(new MockLocation (42.477753, -86.222450,  3.2f)); //368


        // Entries 369 and 370 (5.0) lie about 3 m and 27 m from pair 367/368, one slightly north
        // and one slightly south, so here they sit on the latest position rather than behind it.
        add(new MockLocation (42.477775, -86.222429, 5.0f)); //369
        add(new MockLocation ( 42.477508, -86.222428, 5.0f )); //370

        // Entries 371 to 383 run south-west in steps of about 300 m. From 374 to 375, latitude
        // falls 0.002213 degree (about 246 m) and longitude 0.002128 degree (about 175 m).
        add(new MockLocation (42.475067, -86.222496,  3.2f)); //371
        add(new MockLocation (42.472336, -86.222527, 4.8f)); //372
        add(new MockLocation (42.469620, -86.223244, 3.2f)); //373
        add(new MockLocation (42.467194, -86.224869, 3.6f)); //374
        add(new MockLocation (42.464981, -86.226997, 4.8f)); //375
        add(new MockLocation (42.462753, -86.229134, 5.2f)); //376
        // Entries 377 and 384 (5.0) lie about 4 m and 2 m from the entries just before them, 376
        // and 383, so a 5.0 entry can also sit almost on the latest point.
        add(new MockLocation (42.462792, -86.229127,  5.0f)); //377
        add(new MockLocation (42.460541, -86.231262, 3.6f)); //378
        add(new MockLocation (42.458298, -86.233383, 3.6f)); //379
        add(new MockLocation (42.456009, -86.235336, 3.2f)); //380
        add(new MockLocation (42.453613, -86.237007, 4.0f)); //381
        add(new MockLocation (42.451187, -86.238655, 3.6f)); //382
        add(new MockLocation (42.448746, -86.240311, 4.4f)); //383
        add(new MockLocation (42.448745, -86.240286, 5.0f)); //384
        // Entries 385 to 396 come in pairs and step about 300 m south-west, with longitude falling
        // about 0.0016 to 0.0017 degree (about 135 m) per step.
        add(new MockLocation (42.446060, -86.242043, 4.0f)); //385
        add(new MockLocation (42.446060, -86.242043, 4.0f)); //386
        add(new MockLocation (42.443619, -86.243668, 3.6f)); //387
        add(new MockLocation (42.443619, -86.243668, 3.6f)); //388
        add(new MockLocation (42.441223, -86.245316, 4.0f)); //389
        add(new MockLocation (42.441223, -86.245316, 4.0f)); //390
        add(new MockLocation (42.438782, -86.246887, 4.4f)); //391
        add(new MockLocation (42.438782, -86.246887, 4.4f)); //392
        add(new MockLocation (42.436340, -86.248550, 4.0f)); //393
        add(new MockLocation (42.436340, -86.248550, 4.0f)); //394
        add(new MockLocation (42.433914, -86.250191, 3.6f)); //395
        add(new MockLocation (42.433914, -86.250191, 3.6f)); //396

        // Entries 397 and 398 (5.0) sit about 28 m north-east and about 5 m south-east of pair
        // 395/396.
        add(new MockLocation (42.434125, -86.250001, 5.0f)); //397
        add(new MockLocation (42.433878, -86.250163, 5.0f)); //398

        // Entries 399 to 404 turn from south-west to due south. Longitude falls 0.000801 degree
        // from 399 to 400, then holds near -86.25264 while latitude keeps dropping about 300 m per
        // step.
        add(new MockLocation (42.431396, -86.251610, 3.6f)); //399
        add(new MockLocation (42.428726, -86.252411,  4.0f)); //400
        add(new MockLocation (42.425995, -86.252640, 3.6f)); //401
        add(new MockLocation (42.423294, -86.252655, 3.6f)); //402
        add(new MockLocation (42.420578, -86.252640,  4.0f)); //403
        add(new MockLocation (42.417877, -86.252655, 3.6f)); //404

        // Entry 405 (5.0) lies about 29 m north of entry 404, slightly behind it on this due-south
        // stretch.
        add(new MockLocation (42.418136, -86.252645, 5.0f)); //405

        add(new MockLocation (42.415146, -86.252640, 3.6f)); //406
        add(new MockLocation (42.412430, -86.252640, 3.6f)); //407
        add(new MockLocation (42.409698, -86.252625, 3.6f)); //408
        add(new MockLocation (42.406998, -86.252609,  3.6f)); //409
        add(new MockLocation (42.403992, -86.252586,  3.6f)); //410
        add(new MockLocation (42.401276, -86.252586,  3.6f)); //411
        add(new MockLocation (42.401276, -86.252586,  3.6f)); //412

        // Entry 413 (5.0) lies about 62 m north of pair 411/412. The missing space after its first
        // comma changes nothing.
        add(new MockLocation (42.401836,-86.252635, 5.0f)); //413

        // Entries 414 to 423 come in pairs and 424 appears once, curving from due south toward
        // south-west. Longitude falls 0.000245 degree from 414 to 416 but 0.00086 to 0.00119
        // degree per step from 418 on.
        add(new MockLocation (42.398560, -86.252586, 3.6f)); //414
        add(new MockLocation (42.398560, -86.252586, 3.6f)); //415
        add(new MockLocation (42.395844, -86.252831, 3.6f)); //416
        add(new MockLocation (42.395844, -86.252831, 3.6f)); //417
        add(new MockLocation (42.393188, -86.253693, 3.6f)); //418
        add(new MockLocation (42.393188, -86.253693, 3.6f)); //419
        add(new MockLocation (42.390610, -86.254868, 3.6f)); //420
        add(new MockLocation (42.390610, -86.254868, 3.6f)); //421
        add(new MockLocation (42.388046, -86.256058, 4.0f)); //422
        add(new MockLocation (42.388046, -86.256058, 4.0f)); //423
        add(new MockLocation (42.385468, -86.257225, 4.8f)); //424
        // Entries 425 and 426 (5.0) lie about 60 m and 30 m north-east of entry 424.
        add(new MockLocation (42.385997, -86.257049,  5.0f)); //425

        add(new MockLocation (42.385736, -86.257159, 5.0f));  //426

        // Entries 427 to 432 hold a steady south-south-west heading, each step about 0.00255
        // degree of latitude (about 285 m) and 0.0012 degree of longitude (about 97 m).
        add(new MockLocation (42.382889, -86.258385, 4.0f)); //427
        add(new MockLocation (42.380310, -86.259552, 4.0f)); //428
        add(new MockLocation (42.377777, -86.260757, 4.0f)); //429
        add(new MockLocation (42.375198, -86.261978, 3.6f)); //430
        add(new MockLocation (42.372665, -86.263214,  3.6f)); //431
        add(new MockLocation (42.370102, -86.264420,  3.6f)); //432

        // Entry 433 (5) lies about 54 m north of entry 432, between 431 and 432.
        add(new MockLocation (42.370592, -86.264192, 5)); //433

        // Entries 434 to 440 bend further south-west. From 435 to 436, latitude falls 0.001953
        // degree (about 217 m) and longitude 0.002579 degree (about 212 m), about 303 m in all.
        add(new MockLocation (42.367645, -86.266083,  3.6f)); //434
        add(new MockLocation (42.365631, -86.268501, 4.0f)); //435
        add(new MockLocation (42.363678, -86.271080, 3.6f)); //436
        add(new MockLocation (42.361542, -86.273911, 3.6f)); //437
        add(new MockLocation (42.359573, -86.276482, 3.6f)); //438
        add(new MockLocation (42.357620, -86.279037, 3.6f)); //439
        add(new MockLocation (42.357620, -86.279037, 3.6f)); //440

        // Entry 441 (5) lies about 96 m north-east of pair 439/440.
        add(new MockLocation (42.358275, -86.278275, 5)); //441

        // Entries 442 to 451 come in pairs and 452 appears once, swinging toward south-south-west.
        // From 450 to 452, latitude falls 0.00261 degree (about 290 m) and longitude 0.001038
        // degree (about 85 m).
        add(new MockLocation (42.355667, -86.281609, 3.6f)); //442
        add(new MockLocation (42.355667, -86.281609, 3.6f)); //443
        add(new MockLocation (42.353714, -86.284111, 3.6f)); //444
        add(new MockLocation (42.353714, -86.284111, 3.6f)); //445
        add(new MockLocation (42.351486, -86.286217, 3.6f)); //446
        add(new MockLocation (42.351486, -86.286217, 3.6f)); //447
        add(new MockLocation (42.349030, -86.287743, 5.6f)); //448
        add(new MockLocation (42.349030, -86.287743, 5.6f)); //449
        add(new MockLocation (42.346436, -86.288818, 3.6f)); //450
        add(new MockLocation (42.346436, -86.288818, 3.6f)); //451
        add(new MockLocation (42.343826, -86.289856, 3.6f)); //452

        // Entries 453 and 454 (5.0) lie about 94 m and 64 m north-north-east of entry 452.
        add(new MockLocation (42.344639, -86.289536,  5.0f)); //453

        add(new MockLocation (42.344375, -86.289642, 5.0f)); //454

        // Entries 455 to 460 keep one heading with nearly equal steps: about 0.0026 degree of
        // latitude and 0.00103 degree of longitude, roughly 300 m each.
        add(new MockLocation (42.341217, -86.290871, 3.6f)); //455
        add(new MockLocation (42.338623, -86.291893, 3.6f)); //456
        add(new MockLocation (42.336014, -86.292938, 3.6f)); //457
        add(new MockLocation (42.333389, -86.293930, 3.6f)); //458
        add(new MockLocation (42.330765, -86.294968, 3.6f)); //459
        add(new MockLocation (42.328171, -86.295998, 3.6f)); //460

        // Entry 461 (5) lies about 92 m north of entry 460.
        add(new MockLocation (42.328970, -86.295699, 5)); //461

        // Entries 462 to 467 continue south-south-west in steps of about 300 m.
        add(new MockLocation (42.325562, -86.297028, 3.6f)); //462
        add(new MockLocation (42.322708, -86.298210, 4.0f)); //463
        add(new MockLocation (42.320099, -86.299217, 3.6f)); //464
        add(new MockLocation (42.317474, -86.300255,  3.6f)); //465
        add(new MockLocation (42.314911, -86.301430, 3.2f)); //466
        add(new MockLocation (42.312408, -86.302834,  3.6f)); //467

        // Entry 468 (5) lies about 120 m north-east of 467, between 466 and 467, before 469 to 475
        // resume.
        add(new MockLocation (42.313426, -86.302325,  5)); //468

        add(new MockLocation (42.309906, -86.304283, 3.6f)); //469
        add(new MockLocation (42.307404, -86.305695, 3.6f)); //470
        add(new MockLocation (42.304886, -86.307098, 3.6f)); //471
        add(new MockLocation (42.302383, -86.308510, 3.6f)); //472
        add(new MockLocation (42.299927, -86.310074, 3.6f)); //473
        add(new MockLocation (42.297562, -86.311783, 3.6f)); //474
        add(new MockLocation (42.297562, -86.311783, 3.6f)); //475
        // Entry 476 (5.0) lies about 120 m north-east of pair 474/475.
        add(new MockLocation (42.298529, -86.311129,  5.0f)); //476

        // Entries 477 to 486 come in pairs and 487 appears once; the blank line between 477 and
        // 478 changes nothing.
        add(new MockLocation (42.295181, -86.313606,  4.0f)); //477

        add(new MockLocation (42.295181, -86.313606,  4.0f)); //478
        // From 479 to 493 the third argument is 6.0, 6.4 or 6.8 (apart from 488), above the 3.6
        // and 4.0 on either side. Steps stay about 300 m: from 481 to 483, latitude falls 0.002365
        // degree (about 263 m) and longitude 0.001793 degree (about 148 m).
        add(new MockLocation (42.292831, -86.315414,  6.0f)); //479
        add(new MockLocation (42.292831, -86.315414,  6.0f)); //480
        add(new MockLocation (42.290466, -86.317215, 6.8f)); //481
        add(new MockLocation (42.290466, -86.317215, 6.8f)); //482
        add(new MockLocation (42.288101, -86.319008, 6.0f)); //483
        add(new MockLocation (42.288101, -86.319008, 6.0f)); //484
        add(new MockLocation (42.285721, -86.320770, 6.0f)); //485
        add(new MockLocation (42.285721, -86.320770, 6.0f)); //486
        add(new MockLocation (42.283112, -86.322701, 6.0f)); //487

        // Entry 488 (5.0) lies about 120 m north-east of entry 487.
        add(new MockLocation (42.284087, -86.322067, 5.0f)); //488

        add(new MockLocation (42.280685, -86.324463, 6.4f)); //489

        add(new MockLocation (42.278305, -86.326225, 6.0f)); //490
        add(new MockLocation (42.275940, -86.327957, 6.0f)); //491
        add(new MockLocation (42.273560, -86.329720, 6.0f)); //492
        add(new MockLocation (42.271149, -86.331390, 6.0f)); //493

        // Entries 494 to 507 turn more toward the south, with longitude steps of about 0.00081 to
        // 0.0017 degree. Entry 496 (5.0) lies about 150 m north of pair 494/495, between 493 and
        // 494.
        add(new MockLocation (42.268631, -86.332581, 4.0f)); //494
        add(new MockLocation (42.268631, -86.332581, 4.0f)); //495
        add(new MockLocation (42.269928, -86.332137, 5.0f)); //496
        add(new MockLocation (42.265945,  -86.333435, 3.6f)); //497
        add(new MockLocation (42.265945,  -86.333435, 3.6f)); //498
        add(new MockLocation (42.263245,  -86.334244, 3.6f)); //499
        add(new MockLocation (42.263245,  -86.334244, 3.6f)); //500
        add(new MockLocation (42.260574, -86.335075, 3.6f)); //501
        add(new MockLocation (42.260574, -86.335075, 3.6f)); //502
        add(new MockLocation (42.257935, -86.335922, 3.6f)); //503
        add(new MockLocation (42.257935, -86.335922, 3.6f)); //504
        add(new MockLocation (42.255341, -86.337044, 4.0f)); //505
        add(new MockLocation (42.255341, -86.337044, 4.0f)); //506
        add(new MockLocation (42.252930, -86.338737, 3.6f)); //507

        // Entries 508 and 509 (5) lie about 155 m and 125 m north-east of entry 507, about 30 m
        // from each other, both between 505 and 507.
        add(new MockLocation (42.254150, -86.337834, 5)); //508

        add(new MockLocation (42.253912, -86.338005, 5)); //509

        // Entries 510 to 514 head south-west. Entry 515 (5) then falls between 514 and 516 on the
        // same line, about 122 m past 514, rather than behind it.
        add(new MockLocation (42.250778, -86.340965, 3.6f)); //510
        add(new MockLocation (42.248917, -86.343582, 3.6f)); //511
        add(new MockLocation (42.247116, -86.346291, 3.6f)); //512
        add(new MockLocation (42.245087, -86.349266,  6.0f)); //513
        add(new MockLocation (42.243256, -86.351936, 3.6f)); //514
        add(new MockLocation (42.242528, -86.353044,  5)); //515

        // Entries 516 to 521 continue south-west and then straighten toward south: from 520 to
        // 521, longitude falls only 0.00087 degree while latitude drops 0.00261.
        add(new MockLocation (42.241409, -86.354637, 3.6f)); //516
        add(new MockLocation (42.239563, -86.357346, 3.6f)); //517
        add(new MockLocation (42.237717, -86.360039, 3.6f)); //518
        add(new MockLocation (42.235825, -86.362679, 3.6f)); //519
        add(new MockLocation (42.233582, -86.364677, 3.6f)); //520
        add(new MockLocation (42.230972, -86.365547, 3.6f)); //521

        // Entry 522 (5) lies about 118 m south of entry 521, ahead of it, before pair 523/524.
        add(new MockLocation (42.229909, -86.365590,  5)); //522

        // Entries 523 to 534 come in pairs and run due south with longitude between -86.365547 and
        // -86.365494, then bend slightly west from 531.
        add(new MockLocation (42.228241, -86.365547,  6.0f)); //523
        add(new MockLocation (42.228241, -86.365547,  6.0f)); //524
        add(new MockLocation (42.225540, -86.365547, 3.6f)); //525
        add(new MockLocation (42.225540, -86.365547, 3.6f)); //526
        add(new MockLocation (42.222809, -86.365494,  4.0f)); //527
        add(new MockLocation (42.222809, -86.365494,  4.0f)); //528
        add(new MockLocation (42.220093, -86.365494,  4.0f)); //529
        add(new MockLocation (42.220093, -86.365494,  4.0f)); //530
        add(new MockLocation (42.217346, -86.365875, 4.8f)); //531
        add(new MockLocation (42.217346, -86.365875, 4.8f)); //532
        add(new MockLocation (42.214722, -86.366882, 4.0f)); //533
        add(new MockLocation (42.214722, -86.366882, 4.0f)); //534

        // Entries 535 and 536 (5) lie about 112 m and 142 m south-south-west of pair 533/534,
        // about 30 m apart.
        add(new MockLocation (42.213772, -86.367350,  5)); //535

        add(new MockLocation (42.213513, -86.367449,  5)); //536
        // Entries 537 to 542 head south-south-west about 300 m per step, and entry 543 (5) lies
        // about 88 m past 542 in the same direction.
        add(new MockLocation (42.211853, -86.367981, 3.6f)); //537
        add(new MockLocation (42.209274, -86.369041,  4.0f)); //538
        add(new MockLocation (42.206665, -86.370079,  4.0f)); //539
        add(new MockLocation (42.204102, -86.371124,  4.0f)); //540
        add(new MockLocation (42.201462, -86.372169, 4.8f)); //541
        add(new MockLocation (42.198853, -86.373161,  4.0f)); //542

        add(new MockLocation (42.198094, -86.373472,  5)); //543

        // Entries 544 to 549 repeat that pattern, and 550 (5) lies about 88 m past 549: latitude
        // falls 0.000764 degree and longitude 0.00031 degree.
        add(new MockLocation (42.196243, -86.374168, 3.6f)); //544
        add(new MockLocation (42.193558, -86.374969, 3.6f)); //545
        add(new MockLocation (42.190903, -86.375748, 3.2f)); //546
        add(new MockLocation (42.188232, -86.376495, 3.6f)); //547
        add(new MockLocation (42.185593, -86.377266, 3.2f)); //548
        add(new MockLocation (42.182938, -86.378036, 3.6f)); //549

        add(new MockLocation (42.182174, -86.378346,  5)); //550

        // Entries 551 to 562 come in pairs and swing from south to south-east: longitude rises
        // from -86.378761 to -86.37368, about 420 m east, over about 1.47 km south.
        add(new MockLocation (42.180283, -86.378761, 3.6f)); //551
        add(new MockLocation (42.180283, -86.378761, 3.6f)); //552
        add(new MockLocation (42.177597, -86.378716, 3.6f)); //553
        add(new MockLocation (42.177597, -86.378716, 3.6f)); //554
        add(new MockLocation (42.174973, -86.377769, 3.6f)); //555
        add(new MockLocation (42.174973, -86.377769, 3.6f)); //556
        add(new MockLocation (42.172409, -86.376465, 3.6f)); //557
        add(new MockLocation (42.172409, -86.376465, 3.6f)); //558
        add(new MockLocation (42.169846, -86.375114, 3.2f)); //559
        add(new MockLocation (42.169846, -86.375114, 3.2f)); //560
        add(new MockLocation (42.167023, -86.373680, 3.6f)); //561
        add(new MockLocation (42.167023, -86.373680, 3.6f)); //562

        // Entries 563 and 564 (5) lie about 46 m and 75 m south-east of pair 561/562, and about 30
        // m apart.
        add(new MockLocation (42.166628, -86.373522,  5)); //563

        add(new MockLocation (42.166378, -86.373395,  5)); //564

        // Entries 565 to 570 bend back toward due south. From 568 to 569, latitude falls 0.002701
        // degree (about 300 m) while longitude moves 0.000191 degree (about 16 m).
        add(new MockLocation (42.164520, -86.372414, 3.6f)); //565
        add(new MockLocation (42.161972, -86.371162,  6.0f)); //566
        add(new MockLocation (42.159439, -86.369873,  4.0f)); //567
        add(new MockLocation (42.156830, -86.368958, 3.2f)); //568
        add(new MockLocation (42.154129, -86.368767,  4.0f)); //569
        add(new MockLocation (42.151413, -86.368690, 3.6f)); //570

        // Entry 571 (5) lies about 57 m south of entry 570, slightly ahead of it.
        add(new MockLocation (42.150905, -86.368769,  5)); //571

        add(new MockLocation (42.148712, -86.368652,  4.0f)); //572
        add(new MockLocation (42.145996, -86.368584,  4.0f)); //573
        add(new MockLocation (42.143280, -86.368538, 3.6f)); //574
        add(new MockLocation (42.140564, -86.368469,  4.0f)); //575
        add(new MockLocation (42.137848, -86.368568,  4.0f)); //576
        // Entries 572 to 577 run almost due south until 577 bends south-west. Entries 578 and 579
        // (5) lie about 61 m and 91 m past 577, heading south-south-west.
        add(new MockLocation (42.135223, -86.369514, 4.0f)); //577

        add(new MockLocation (42.134739, -86.369852,  5)); //578

        add(new MockLocation (42.134497, -86.370011,  5)); //579

        // Entries 580 to 591 come in pairs and head south-west. Worked step from 580 to 582:
        // latitude falls 0.001999 degree (about 222 m) and longitude 0.002502 degree (about 207
        // m), about 304 m.
        add(new MockLocation (42.132874, -86.371323, 3.2f)); //580
        add(new MockLocation (42.132874, -86.371323, 3.2f)); //581
        add(new MockLocation (42.130875, -86.373825, 3.2f)); //582
        add(new MockLocation (42.130875, -86.373825, 3.2f)); //583
        add(new MockLocation (42.129089, -86.376495, 3.6f)); //584
        add(new MockLocation (42.129089, -86.376495, 3.6f)); //585
        add(new MockLocation (42.127136, -86.379425,  4.0f)); //586
        add(new MockLocation (42.127136, -86.379425,  4.0f)); //587
        add(new MockLocation (42.125351, -86.382179,  4.0f)); //588
        add(new MockLocation (42.125351, -86.382179,  4.0f)); //589
        add(new MockLocation (42.123520, -86.384911,  4.0f)); //590
        add(new MockLocation (42.123520, -86.384911,  4.0f)); //591

        // Entries 592 and 593 (5) lie about 32 m and 62 m past pair 590/591 on the same south-west
        // line.
        add(new MockLocation (42.123356, -86.385231,  5)); //592

        add(new MockLocation (42.123170, -86.385500,  5)); //593

        // Entries 594 to 599 swing from south-west to south-south-west, and entry 600 (5) lies
        // about 29 m past 599.
        add(new MockLocation (42.121719, -86.387650,  4.0f)); //594
        add(new MockLocation (42.119827, -86.390266, 3.6f)); //595
        add(new MockLocation (42.117615, -86.392403, 3.6f)); //596
        add(new MockLocation (42.115173, -86.394043, 3.6f)); //597
        add(new MockLocation (42.112778, -86.395523, 3.6f)); //598
        add(new MockLocation (42.110413, -86.396973, 4.8f)); //599

        add(new MockLocation (42.110200, -86.397171,  5)); //600

        // Entries 601 to 606 step south-west about 300 m each, and entry 607 (5) lies about 31 m
        // past 606.
        add(new MockLocation (42.108109, -86.398422, 4.8f)); //601
        add(new MockLocation (42.105728, -86.399902, 4.8f)); //602
        add(new MockLocation (42.103348, -86.401398, 4.4f)); //603
        add(new MockLocation (42.100983, -86.402878,  3.2f)); //604
        add(new MockLocation (42.098648, -86.404343, 3.6f)); //605
        add(new MockLocation (42.096268, -86.405823,  3.2f)); //606

        add(new MockLocation (42.096045, -86.406045,  5)); //607

        add(new MockLocation (42.093933, -86.407356, 3.6f)); //608
        add(new MockLocation (42.091797, -86.409065, 3.6f)); //609
        // The heading changes sharply here. 610 lies west of 609, 611 lies east of 610, and by 613
        // the route runs east along latitude 42.09; from 610 to 613 longitude rises 0.005867
        // degree, about 486 m.
        add(new MockLocation (42.090805, -86.410194,  3.2f)); //610
        add(new MockLocation (42.090546, -86.409035,  3.2f)); //611
        add(new MockLocation (42.090393, -86.406754, 3.6f)); //612
        add(new MockLocation (42.090149, -86.404327, 4.4f)); //613

        // Entry 614 (5) lies about 9 m from entry 613. Entries 615 to 626 come in pairs and
        // continue east in steps of 0.00266 to 0.00273 degree of longitude, about 220 m each.
        add(new MockLocation (42.090190, -86.404419,  5)); //614

        add(new MockLocation (42.089890, -86.401886,  4.0f)); //615
        add(new MockLocation (42.089890, -86.401886, 4.0f)); //616
        add(new MockLocation (42.089630, -86.399231, 3.6f)); //617
        add(new MockLocation (42.089630, -86.399231, 3.6f)); //618
        add(new MockLocation (42.089539, -86.396500, 3.6f)); //619
        add(new MockLocation (42.089539, -86.396500, 3.6f)); //620
        add(new MockLocation (42.089523, -86.393799,  3.6f)); //621
        add(new MockLocation (42.089523, -86.393799,  3.6f)); //622
        add(new MockLocation (42.089294, -86.391113,  3.6f)); //623
        add(new MockLocation (42.089294, -86.391113,  3.6f)); //624
        add(new MockLocation (42.088974, -86.388428,  3.2f)); //625
        add(new MockLocation (42.088974, -86.388428,  3.2f)); //626

        // Entries 627 and 628 (5) lie about 10 m behind and 16 m ahead of pair 625/626 on the
        // eastward line, so here they bracket the latest point.
        add(new MockLocation (42.089040, -86.388516,  5)); //627
        add(new MockLocation (42.089013, -86.388247,  5)); //628

        // Entries 629 to 633 keep heading east, and pair 634/635 turns about 130 m
        // south-south-east. Entry 636 (5) lies about 23 m north-west of that pair.
        add(new MockLocation (42.088852, -86.385727, 3.6f)); //629
        add(new MockLocation (42.088837, -86.383026, 3.6f)); //630
        add(new MockLocation (42.088837, -86.380318, 3.6f)); //631
        add(new MockLocation (42.088837, -86.378159,  3.2f)); //632
        add(new MockLocation (42.088837, -86.377182,  4.0f)); //633
        add(new MockLocation (42.087723, -86.376686,  3.2f)); //634
        add(new MockLocation (42.087723, -86.376686,  3.2f)); //635

        add(new MockLocation (42.087895, -86.376837,  5)); //636

        // Entries 637 to 644 come in pairs and run south-south-east in steps of about 200 to 290
        // m. Entry 645 (5) lies about 63 m north of pair 643/644.
        add(new MockLocation (42.086502, -86.375603, 3.6f)); //637
        add(new MockLocation (42.086502, -86.375603, 3.6f)); //638
        add(new MockLocation (42.084747, -86.375099,  4.0f)); //639
        add(new MockLocation (42.084747, -86.375099,  4.0f)); //640
        add(new MockLocation (42.082565, -86.374840,  3.2f)); //641
        add(new MockLocation (42.082565, -86.374840,  3.2f)); //642
        add(new MockLocation (42.080017, -86.374268,  3.2f)); //643
        add(new MockLocation (42.080017, -86.374268,  3.2f)); //644

        add(new MockLocation (42.080566, -86.374452,  5)); //645

        // Entries 646 to 649 continue south in pairs. Entries 650 and 651 (5) lie about 33 m north
        // of and 5 m from pair 648/649.
        add(new MockLocation (42.077423, -86.373634,  4.0f)); //646
        add(new MockLocation (42.077423, -86.373634,  4.0f)); //647
        add(new MockLocation (42.074722, -86.373161,  3.2f)); //648
        add(new MockLocation (42.074722, -86.373161,  3.2f)); //649

        add(new MockLocation (42.075014, -86.373248,  5)); //650
        add(new MockLocation (42.074740, -86.373218,  5)); //651

        // Entries 652 to 657 run almost due south until 657 bends south-west. Entry 658 (5) lies
        // about 34 m north of 657.
        add(new MockLocation (42.072006, -86.373016,  3.2f)); //652
        add(new MockLocation (42.069275, -86.372971,  3.2f)); //653
        add(new MockLocation (42.066544, -86.372910,  4.0f)); //654
        add(new MockLocation (42.063828, -86.372986,  4.0f)); //655
        add(new MockLocation (42.061127, -86.373322,  3.2f)); //656
        add(new MockLocation (42.058517, -86.374397, 3.2f)); //657

        add(new MockLocation (42.058816, -86.374305,  5)); //658

        // Entries 659 to 665 curve from south-south-west to due south, with the last point
        // doubled. Entry 666 (5) lies about 66 m north of pair 664/665.
        add(new MockLocation (42.055969, -86.375710,  3.2f)); //659
        add(new MockLocation (42.053421, -86.377029, 3.6f)); //660
        add(new MockLocation (42.050781, -86.377930, 3.6f)); //661
        add(new MockLocation (42.047791, -86.378227,  3.2f)); //662
        add(new MockLocation (42.045059, -86.378273,  3.2f)); //663
        add(new MockLocation (42.042358, -86.378273, 4.4f)); //664
        add(new MockLocation (42.042358, -86.378273, 4.4f)); //665

        add(new MockLocation (42.042948, -86.378319,  5)); //666

        // Entries 667 to 676 come in pairs at longitude near -86.3783 and 677 appears once,
        // bending south-east. Entries 678 and 679 (5) lie about 68 m and 38 m north-west of 677.
        add(new MockLocation (42.039642, -86.378334,  4.0f)); //667
        add(new MockLocation (42.039642, -86.378334,  4.0f)); //668
        add(new MockLocation (42.036911, -86.378365,  4.0f)); //669
        add(new MockLocation (42.036911, -86.378365,  4.0f)); //670
        add(new MockLocation (42.034180, -86.378433, 3.6f)); //671
        add(new MockLocation (42.034180, -86.378433, 3.6f)); //672
        add(new MockLocation (42.031479, -86.378479,  3.2f)); //673
        add(new MockLocation (42.031479, -86.378479,  3.2f)); //674
        add(new MockLocation (42.028748, -86.378288,  3.2f)); //675
        add(new MockLocation (42.028748, -86.378288,  3.2f)); //676
        add(new MockLocation (42.026093, -86.377487,  3.2f)); //677

        add(new MockLocation (42.026664, -86.377778,  5)); //678
        add(new MockLocation (42.026403, -86.377684,  5)); //679

        // Entries 680 to 686 head south-east about 300 m per step. Entry 687 (5) lies about 77 m
        // north-west of pair 685/686.
        add(new MockLocation (42.023560, -86.376137,  3.2f)); //680
        add(new MockLocation (42.021103, -86.374542,  4.0f)); //681
        add(new MockLocation (42.018631, -86.372971, 3.6f)); //682
        add(new MockLocation (42.016113, -86.371353,  3.2f)); //683
        add(new MockLocation (42.013657, -86.369759, 3.6f)); //684
        add(new MockLocation (42.011230, -86.368156, 3.6f)); //685
        add(new MockLocation (42.011230, -86.368156, 3.6f)); //686

        add(new MockLocation (42.011829, -86.368618,  5)); //687

        // Entries 688 to 699 come in pairs and swing from south-east to south-south-west, crossing
        // latitude 42.0 between pair 694/695 and pair 696/697.
        add(new MockLocation (42.008759, -86.366676, 3.6f)); //688
        add(new MockLocation (42.008759, -86.366676, 3.6f)); //689
        add(new MockLocation (42.005890, -86.365578,  3.2f)); //690
        add(new MockLocation (42.005890, -86.365578,  3.2f)); //691
        add(new MockLocation (42.003220, -86.365074,  3.2f)); //692
        add(new MockLocation (42.003220, -86.365074,  3.2f)); //693
        add(new MockLocation (42.000473, -86.365044, 3.2f)); //694
        add(new MockLocation (42.000473, -86.365044, 3.2f)); //695
        add(new MockLocation (41.997787, -86.365479, 3.2f)); //696
        add(new MockLocation (41.997787, -86.365479, 3.2f)); //697
        add(new MockLocation (41.995148, -86.366379,  3.2f)); //698
        add(new MockLocation (41.995148, -86.366379,  3.2f)); //699

        // Entry 700 (5) lies about 94 m north-north-east of pair 698/699.
        add(new MockLocation (41.995980, -86.366148,  5)); //700

        // Entries 701 to 710 come in pairs and 711 appears once on a south-west heading. Entries
        // 712 and 713 (5) then lie about 93 m and 64 m north of 711.
        add(new MockLocation (41.992615, -86.367676, 3.6f)); //701
        add(new MockLocation (41.992615, -86.367676, 3.6f)); //702
        add(new MockLocation (41.990082, -86.369041, 3.6f)); //703
        add(new MockLocation (41.990082, -86.369041, 3.6f)); //704
        add(new MockLocation (41.987534, -86.370392, 3.6f)); //705
        add(new MockLocation (41.987534, -86.370392, 3.6f)); //706
        add(new MockLocation (41.985001, -86.371727, 3.6f)); //707
        add(new MockLocation (41.985001, -86.371727, 3.6f)); //708
        add(new MockLocation (41.982498, -86.373047,  3.2f)); //709
        add(new MockLocation (41.982498, -86.373047,  3.2f)); //710
        add(new MockLocation (41.979965, -86.373978,  3.2f)); //711

        add(new MockLocation (41.980798, -86.373844,  5)); //712
        add(new MockLocation (41.980541, -86.373920,  5)); //713

        // Entries 714 to 719 run almost due south in steps of about 300 m. Entry 720 (5) lies
        // about 127 m north of 719.
        add(new MockLocation (41.977264, -86.374306, 3.6f)); //714
        add(new MockLocation (41.974548, -86.374451,  4.0f)); //715
        add(new MockLocation (41.971832, -86.374641,  3.2f)); //716
        add(new MockLocation (41.969101, -86.374786, 3.6f)); //717
        add(new MockLocation (41.966370, -86.374924,  3.2f)); //718
        add(new MockLocation (41.963379, -86.375099,  3.2f)); //719

        add(new MockLocation (41.964520, -86.375075,  5)); //720

        // Entries 721 to 727 continue south and turn slightly east at the end. Entry 728 (5) lies
        // about 128 m north-west of pair 726/727.
        add(new MockLocation (41.960663, -86.375221, 3.2f)); //721
        add(new MockLocation (41.957932, -86.375328,  4.0f)); //722
        add(new MockLocation (41.955215, -86.375458,  3.2f)); //723
        add(new MockLocation (41.952499, -86.375587, 3.2f)); //724
        add(new MockLocation (41.949783, -86.375389,  3.2f)); //725
        add(new MockLocation (41.947113, -86.374733,  3.2f)); //726
        add(new MockLocation (41.947113, -86.374733,  3.2f)); //727

        add(new MockLocation (41.948231, -86.375112,  5)); //728

        // Entries 729 to 738 come in pairs and 739 appears once, heading south-east. Entries 740
        // and 741 (5) lie about 131 m and 101 m north-west of 739.
        add(new MockLocation (41.944519, -86.373634,  4.0f)); //729
        add(new MockLocation (41.944519, -86.373634,  4.0f)); //730
        add(new MockLocation (41.942032, -86.372086,  3.2f)); //731
        add(new MockLocation (41.942032, -86.372086,  3.2f)); //732
        add(new MockLocation (41.939713, -86.370132,  3.2f)); //733
        add(new MockLocation (41.939713, -86.370132,  3.2f)); //734
        add(new MockLocation (41.937439, -86.368156,  3.2f)); //735
        add(new MockLocation (41.937439, -86.368156,  3.2f)); //736
        add(new MockLocation (41.935150, -86.366158,  3.2f)); //737
        add(new MockLocation (41.935150, -86.366158,  3.2f)); //738
        add(new MockLocation (41.932846, -86.364189,  4.0f)); //739

        add(new MockLocation (41.933836, -86.365060,  5)); //740
        add(new MockLocation (41.933607, -86.364861,  5)); //741

        // Entries 742 to 747 continue south-east about 300 m per step. Entry 748 (5) lies about
        // 159 m north-west of 747.
        add(new MockLocation (41.930557, -86.362206,  4.0f)); //742
        add(new MockLocation (41.928284, -86.360207,  4.0f)); //743
        add(new MockLocation (41.925980, -86.358269,  3.2f)); //744
        add(new MockLocation (41.923462, -86.356087, 3.2f)); //745
        add(new MockLocation (41.921188, -86.354118,  4.0f)); //746
        add(new MockLocation (41.918930, -86.352112,  3.2f)); //747

        add(new MockLocation (41.920118, -86.353192,  5)); //748

        // Entries 749 to 754 curve from south-east toward east-south-east. Entry 755 (5) lies
        // about 157 m north-west of 754, back along the line.
        add(new MockLocation (41.916641, -86.350113, 3.6f)); //749
        add(new MockLocation (41.914429, -86.348030,  4.0f)); //750
        add(new MockLocation (41.912491, -86.345490,  4.0f)); //751
        add(new MockLocation (41.910919, -86.342529,  4.0f)); //752
        add(new MockLocation (41.909729, -86.339256, 3.2f)); //753
        add(new MockLocation (41.908646, -86.335892,  3.2f)); //754

        add(new MockLocation (41.909257, -86.337600,  5)); //755

        // Entries 756 to 762 swing back toward the south, with the last point doubled. Entry 763
        // (5) lies about 157 m north-west of pair 761/762.
        add(new MockLocation (41.907593, -86.332520, 3.6f)); //756
        add(new MockLocation (41.906509, -86.329185,  3.2f)); //757
        add(new MockLocation (41.905075, -86.326088, 3.6f)); //758
        add(new MockLocation (41.903259, -86.323380,  3.2f)); //759
        add(new MockLocation (41.901123, -86.321098,  4.0f)); //760

        add(new MockLocation (41.898743, -86.319351, 5.6f)); //761
        add(new MockLocation (41.898743, -86.319351, 5.6f)); //762

        add(new MockLocation (41.899991, -86.320238,  5)); //763

        // Entries 764 to 773 come in pairs and run due south near longitude -86.3175. Entries 774
        // and 775 (5) lie about 112 m and 142 m south of pair 772/773, ahead of it.
        add(new MockLocation (41.896133, -86.318207,  3.2f)); //764
        add(new MockLocation (41.896133, -86.318207,  3.2f)); //765
        add(new MockLocation (41.893158, -86.317673,  3.2f)); //766
        add(new MockLocation (41.893158, -86.317673,  3.2f)); //767
        add(new MockLocation (41.890442, -86.317589,  3.2f)); //768
        add(new MockLocation (41.890442, -86.317589,  3.2f)); //769
        add(new MockLocation (41.887711, -86.317482,  3.2f)); //770
        add(new MockLocation (41.887711, -86.317482,  3.2f)); //771
        add(new MockLocation (41.884995, -86.317383, 3.6f)); //772
        add(new MockLocation (41.884995, -86.317383, 3.6f)); //773

        add(new MockLocation (41.883988, -86.317432,  5)); //774
        add(new MockLocation (41.883715, -86.317420,  5)); //775

        // Entries 776 to 781 stay on the due-south line, and entry 782 (5) lies about 115 m past
        // 781.
        add(new MockLocation (41.882263, -86.317291,  3.2f)); //776
        add(new MockLocation (41.879501, -86.317200, 3.2f)); //777
        add(new MockLocation (41.876785, -86.317139,  3.2f)); //778
        add(new MockLocation (41.874100, -86.317184,  3.2f)); //779
        add(new MockLocation (41.871399, -86.317200,  3.2f)); //780
        add(new MockLocation (41.868683, -86.317215,  3.2f)); //781

        add(new MockLocation (41.867646, -86.317262,  5)); //782

        // Entries 783 to 794 come in pairs on the same line. Entries 795 and 796 (5) follow about
        // 88 m and 118 m past pair 793/794.
        add(new MockLocation (41.865967, -86.317245, 3.6f)); //783
        add(new MockLocation (41.865967, -86.317245, 3.6f)); //784
        add(new MockLocation (41.863266, -86.317230,  4.0f)); //785
        add(new MockLocation (41.863266, -86.317230,  4.0f)); //786
        add(new MockLocation (41.860519, -86.317307,  3.2f)); //787
        add(new MockLocation (41.860519, -86.317307,  3.2f)); //788
        add(new MockLocation (41.857803, -86.317368, 3.6f)); //789
        add(new MockLocation (41.857803, -86.317368, 3.6f)); //790
        add(new MockLocation (41.855103, -86.317383, 3.6f)); //791
        add(new MockLocation (41.855103, -86.317383, 3.6f)); //792
        add(new MockLocation (41.852097, -86.317413, 3.6f)); //793
        add(new MockLocation (41.852097, -86.317413, 3.6f)); //794
        add(new MockLocation (41.851309, -86.317447,  5)); //795
        add(new MockLocation (41.851036, -86.317451,  5)); //796
        // Entries 797 to 802 curve from due south to south-south-east, and entry 803 (5) lies
        // about 84 m past 802.
        add(new MockLocation (41.849365, -86.317429,  3.2f)); //797
        add(new MockLocation (41.846619, -86.317337,  3.2f)); //798
        add(new MockLocation (41.843918, -86.316803, 3.6f)); //799
        add(new MockLocation (41.841278, -86.315872, 3.6f)); //800
        add(new MockLocation (41.838669, -86.314896,  4.4f)); //801
        add(new MockLocation (41.836044, -86.314049,  3.2f)); //802

        add(new MockLocation (41.835286, -86.314007,  5)); //803

        // Entries 804 to 809 turn back toward south-south-west, and entry 810 (5) lies about 89 m
        // past 809.
        add(new MockLocation (41.833374, -86.313660,  4.0f)); //804
        add(new MockLocation (41.830658, -86.313751,  4.4f)); //805
        add(new MockLocation (41.827942, -86.314209,  3.2f)); //806
        add(new MockLocation (41.825226, -86.314713,  4.0f)); //807
        add(new MockLocation (41.822525, -86.315201,  3.2f)); //808
        add(new MockLocation (41.819824, -86.315689,  3.2f)); //809

        add(new MockLocation (41.819040, -86.315890,  5)); //810

        // Entries 811 to 822 come in pairs, nearly due south. Entries 823 and 824 (5) lie about 56
        // m and 87 m south of pair 821/822.
        add(new MockLocation (41.817123, -86.316177,  4.4f)); //811
        add(new MockLocation (41.817123, -86.316177,  4.4f)); //812
        add(new MockLocation (41.814514, -86.316650,  4.0f)); //813
        add(new MockLocation (41.814514, -86.316650,  4.0f)); //814
        add(new MockLocation (41.812012, -86.316910,  4.0f)); //815
        add(new MockLocation (41.812012, -86.316910,  4.0f)); //816
        add(new MockLocation (41.809357, -86.316994,  4.0f)); //817
        add(new MockLocation (41.809357, -86.316994,  4.0f)); //818
        add(new MockLocation (41.806351, -86.317039,  3.2f)); //819
        add(new MockLocation (41.806351, -86.317039,  3.2f)); //820
        add(new MockLocation (41.803635, -86.317085,  3.2f)); //821
        add(new MockLocation (41.803635, -86.317085,  3.2f)); //822

        add(new MockLocation (41.803129, -86.317133,  5)); //823

        add(new MockLocation (41.802856, -86.317138,  5)); //824

        // Entries 825 to 830 keep the due-south line at about 300 m per step, and entry 831 (5)
        // lies about 53 m past 830.
        add(new MockLocation (41.800888, -86.317139,  3.2f)); //825
        add(new MockLocation (41.798157, -86.317184,  3.2f)); //826
        add(new MockLocation (41.795441, -86.317215,  3.2f)); //827
        add(new MockLocation (41.792694, -86.317245,  3.2f)); //828
        add(new MockLocation (41.789978, -86.317307,  3.2f)); //829
        add(new MockLocation (41.787262, -86.317398,  3.2f)); //830

        add(new MockLocation (41.786789, -86.317436,  5)); //831

        // Entries 832 to 837 bend south-west, and entry 838 (5) lies about 58 m past 837.
        add(new MockLocation (41.784561, -86.317497,  3.2f)); //832
        add(new MockLocation (41.781891, -86.318092,  3.2f)); //833
        add(new MockLocation (41.779327, -86.319321,  3.2f)); //834
        add(new MockLocation (41.776962, -86.321114,  3.2f)); //835
        add(new MockLocation (41.774734, -86.323212,  3.2f)); //836
        add(new MockLocation (41.772522, -86.325325,  3.2f)); //837

        add(new MockLocation (41.772138, -86.325796,  5)); //838

        // Entries 839 to 850 come in pairs on a south-south-west heading. Entries 851 and 852 (5)
        // lie about 29 m and 59 m past pair 849/850.
        add(new MockLocation (41.770218, -86.327202,  3.2f)); //839
        add(new MockLocation (41.770218, -86.327202,  3.2f)); //840
        add(new MockLocation (41.767685, -86.328499,  3.2f)); //841
        add(new MockLocation (41.767685, -86.328499,  3.2f)); //842
        add(new MockLocation (41.764816, -86.329674,  4.0f)); //843
        add(new MockLocation (41.764816, -86.329674,  4.0f)); //844
        add(new MockLocation (41.762238, -86.330772,  3.2f)); //845
        add(new MockLocation (41.762238, -86.330772,  3.2f)); //846
        add(new MockLocation (41.759628, -86.331856,  3.2f)); //847
        add(new MockLocation (41.759628, -86.331856,  3.2f)); //848
        add(new MockLocation (41.757034, -86.332932,  3.2f)); //849
        add(new MockLocation (41.757034, -86.332932,  3.2f)); //850

        add(new MockLocation (41.756791, -86.333071,  5)); //851
        add(new MockLocation (41.756533, -86.333176,  5)); //852

        // Entries 853 to 858 continue the heading, and entry 859 (5) lies about 29 m past 858.
        // Entries 860 to 865 then swing to due south.
        add(new MockLocation (41.754425, -86.334000,  3.2f)); //853
        add(new MockLocation (41.751831, -86.335052, 3.6f)); //854
        add(new MockLocation (41.749222, -86.336128, 3.6f)); //855
        add(new MockLocation (41.746628, -86.337227,  3.2f)); //856
        add(new MockLocation (41.744034, -86.338295,  3.2f)); //857
        add(new MockLocation (41.741409, -86.339195, 3.6f)); //858

        add(new MockLocation (41.741160, -86.339295,  5)); //859

        add(new MockLocation (41.738739, -86.339539,  3.2f)); //860
        add(new MockLocation (41.736282, -86.339485,  3.2f)); //861
        add(new MockLocation (41.733871, -86.339485, 3.6f)); //862
        add(new MockLocation (41.731445, -86.339500, 3.2f)); //863
        add(new MockLocation (41.728836, -86.339485,  3.2f)); //864
        add(new MockLocation (41.726273, -86.339455, 3.2f)); //865

        // Entry 866 (5) lies about 2.5 m from entry 865, nearly on top of it.
        add(new MockLocation (41.726290, -86.339476,  5)); //866

        // Entries 867 to 878 come in pairs due south. Entries 879 and 880 (5) lie about 6 m north
        // and 26 m south of pair 877/878.
        add(new MockLocation (41.723602, -86.339439,  3.2f)); //867
        add(new MockLocation (41.723602, -86.339439,  3.2f)); //868
        add(new MockLocation (41.720901, -86.339424,  3.2f)); //869
        add(new MockLocation (41.720901, -86.339424,  3.2f)); //870
        add(new MockLocation (41.718170, -86.339409,  3.2f)); //871
        add(new MockLocation (41.718170, -86.339409,  3.2f)); //872
        add(new MockLocation (41.715439, -86.339371,  3.2f)); //873
        add(new MockLocation (41.715439, -86.339371,  3.2f)); //874
        add(new MockLocation (41.712708, -86.339394, 3.2f)); //875
        add(new MockLocation (41.712708, -86.339394, 3.2f)); //876
        add(new MockLocation (41.709991, -86.339569,  3.2f)); //877
        add(new MockLocation (41.709991, -86.339569,  3.2f)); //878

        add(new MockLocation (41.710032, -86.339617,  5)); //879
        add(new MockLocation (41.709764, -86.339634,  5)); //880

        // Entries 881 to 886 keep the due-south line, and entry 887 (5) lies about 2 m from 886.
        add(new MockLocation (41.707275, -86.339745, 3.6f)); //881
        add(new MockLocation (41.704559, -86.339928,  3.2f)); //882
        add(new MockLocation (41.701828, -86.340134, 3.2f)); //883
        add(new MockLocation (41.699112, -86.340309, 4.0f)); //884
        add(new MockLocation (41.696396, -86.340515, 3.2f)); //885
        add(new MockLocation (41.693695, -86.340706, 4.0f)); //886

        add(new MockLocation (41.693712, -86.340718,  5)); //887

        // Entries 888 to 893 continue due south, and entry 894 (5) lies about 35 m north of 893.
        add(new MockLocation (41.690979, -86.340874, 4.0f)); //888
        add(new MockLocation (41.688278, -86.340965, 4.8f)); //889
        add(new MockLocation (41.685532, -86.340950, 4.0f)); //890
        add(new MockLocation (41.682526, -86.340935, 4.8f)); //891
        add(new MockLocation (41.679810, -86.340889, 4.0f)); //892
        add(new MockLocation (41.677063, -86.340874,  3.2f)); //893

        add(new MockLocation (41.677379, -86.340894,  5)); //894

        // Entries 895 to 901 bend from south to south-east, with the last point doubled. Entry 902
        // (5) lies about 33 m north-west of pair 900/901.
        add(new MockLocation (41.674332, -86.340904,  3.2f)); //895
        add(new MockLocation (41.671631, -86.340851, 3.2f)); //896
        add(new MockLocation (41.668900, -86.340782, 3.2f)); //897
        add(new MockLocation (41.666214, -86.340187,  3.2f)); //898
        add(new MockLocation (41.663742, -86.338829,  4.0f)); //899
        add(new MockLocation (41.661514, -86.336700, 3.2f)); //900
        add(new MockLocation (41.661514, -86.336700, 3.2f)); //901

        add(new MockLocation (41.661750, -86.336938,  5)); //902

        // Entries 903 to 914 come in pairs and run east-south-east. From 903 to 905, latitude
        // falls 0.001556 degree (about 173 m) and longitude rises 0.003014 degree (about 251 m),
        // about 304 m.
        add(new MockLocation (41.659744, -86.333954,  3.2f)); //903
        add(new MockLocation (41.659744, -86.333954,  3.2f)); //904
        add(new MockLocation (41.658188, -86.330940,  3.2f)); //905
        add(new MockLocation (41.658188, -86.330940,  3.2f)); //906
        add(new MockLocation (41.656662, -86.327942, 3.2f)); //907
        add(new MockLocation (41.656662, -86.327942, 3.2f)); //908
        add(new MockLocation (41.655167, -86.324936, 3.2f)); //909
        add(new MockLocation (41.655167, -86.324936, 3.2f)); //910
        add(new MockLocation (41.653641, -86.321938,  3.2f)); //911
        add(new MockLocation (41.653641, -86.321938,  3.2f)); //912
        add(new MockLocation (41.652084, -86.318947, 3.6f)); //913
        add(new MockLocation (41.652084, -86.318947, 3.6f)); //914

        // Entry 915 (5) lies about 34 m back along the line from pair 913/914. Entry 916 differs
        // from 913 by 0.000001 degree of latitude and 0.000045 of longitude, under 4 m.
        add(new MockLocation (41.652235, -86.319297,  5)); //915
        add(new MockLocation (41.652083, -86.318992,  5)); //916

        // Entries 917 to 923 continue east-south-east, and the third argument rises to 6.4 for
        // pair 922/923. Entry 924 (5) lies about 63 m back along the line.
        add(new MockLocation (41.650391, -86.315659, 3.6f)); //917
        add(new MockLocation (41.648834, -86.312660,  3.2f)); //918
        add(new MockLocation (41.647308, -86.309677, 3.6f)); //919
        add(new MockLocation (41.645767, -86.306686, 3.2f)); //920
        add(new MockLocation (41.644211, -86.303680, 3.6f)); //921
        add(new MockLocation (41.642670, -86.300697, 6.4f)); //922
        add(new MockLocation (41.642670, -86.300697, 6.4f)); //923

        add(new MockLocation (41.642975, -86.301338,  5)); //924

        // Entries 925 to 934 come in pairs and 935 appears once, running south-east with third
        // values up to 5.6. Entries 936 and 937 (5) lie about 58 m and 31 m north-west of 935.
        add(new MockLocation (41.641113, -86.297783,  4.0f)); //925
        add(new MockLocation (41.641113, -86.297783,  4.0f)); //926
        add(new MockLocation (41.639694, -86.295090,  4.0f)); //927
        add(new MockLocation (41.639694, -86.295090,  4.0f)); //928
        add(new MockLocation (41.638138, -86.292419, 5.6f)); //929
        add(new MockLocation (41.638138, -86.292419, 5.6f)); //930
        add(new MockLocation (41.636414, -86.289780, 5.6f)); //931
        add(new MockLocation (41.636414, -86.289780, 5.6f)); //932
        add(new MockLocation (41.634689, -86.287178, 5.6f)); //933
        add(new MockLocation (41.634689, -86.287178, 5.6f)); //934
        add(new MockLocation (41.633041, -86.284584, 4.8f)); //935

        add(new MockLocation (41.633382, -86.285117,  5)); //936
        add(new MockLocation (41.633218, -86.284865,  5)); //937

        // Entries 938 to 943 bend from south-east to east. Entry 944 (5) lies about 86 m west of
        // 943, back along the line.
        add(new MockLocation (41.631393, -86.282028,  4.0f)); //938
        add(new MockLocation (41.629700, -86.279442, 4.8f)); //939
        add(new MockLocation (41.628052, -86.276917,  3.2f)); //940
        add(new MockLocation (41.626541, -86.274231, 3.6f)); //941
        add(new MockLocation (41.625458, -86.270813,  4.0f)); //942
        add(new MockLocation (41.625076, -86.267494,  3.2f)); //943

        add(new MockLocation (41.625145, -86.268526,  5)); //944

        // Entries 945 to 950 run east, then turn south between 949 and 950. Entries 951 and 952
        // (5) lie about 62 m and 39 m north of 950.
        add(new MockLocation (41.624908, -86.264099,  4.0f)); //945
        add(new MockLocation (41.624725, -86.260574,  3.6f)); //946
        add(new MockLocation (41.624542, -86.257111,  3.6f)); //947
        add(new MockLocation (41.623962, -86.254707,  3.2f)); //948
        add(new MockLocation (41.622696, -86.252701, 3.6f)); //949
        add(new MockLocation (41.620941, -86.251938,  4.0f)); //950

        add(new MockLocation (41.621496, -86.251915,  5)); //951
        add(new MockLocation (41.621295, -86.251931,  5)); //952

        // Entries 953 to 955 head south, then south-west. Entry 956 (5) lies about 147 m
        // north-east of 955, between 954 and 955.
        add(new MockLocation (41.618652, -86.252251,  4.4f)); //953
        add(new MockLocation (41.616226, -86.252533,  3.2f)); //954
        add(new MockLocation (41.613693, -86.253319,  3.2f)); //955

        add(new MockLocation (41.614961, -86.252806,  5)); //956

        // Entries 957 to 960 continue south-west, with the last point doubled. Entry 961 (5) lies
        // about 91 m north-east of pair 959/960.
        add(new MockLocation (41.611252, -86.254913,  3.2f)); //957
        add(new MockLocation (41.608841, -86.256676,  3.2f)); //958
        add(new MockLocation (41.606461, -86.258461,  4.0f)); //959
        add(new MockLocation (41.606461, -86.258461,  4.0f)); //960

        add(new MockLocation (41.607170, -86.257908,  5)); //961

        // Entries 962 to 971 come in pairs and 972 appears once, swinging from south-west through
        // south to south-east. Longitude is lowest at 968/969 (-86.264977) and then rises again.
        add(new MockLocation (41.604095, -86.260254,  3.2f)); //962
        add(new MockLocation (41.604095, -86.260254,  3.2f)); //963
        add(new MockLocation (41.601761, -86.261963,  3.2f)); //964
        add(new MockLocation (41.601761, -86.261963,  3.2f)); //965
        add(new MockLocation (41.599396, -86.263702,  3.2f)); //966
        add(new MockLocation (41.599396, -86.263702,  3.2f)); //967
        add(new MockLocation (41.597076, -86.264977,  3.2f)); //968
        add(new MockLocation (41.597076, -86.264977,  3.2f)); //969
        add(new MockLocation (41.594589, -86.264915,  3.2f)); //970
        add(new MockLocation (41.594589, -86.264915,  3.2f)); //971
        add(new MockLocation (41.592331, -86.263458,  3.2f)); //972

        // Entries 973 and 974 (5) lie about 113 m and 85 m north-west of entry 972.
        add(new MockLocation (41.593193, -86.264177,  5)); //973
        add(new MockLocation (41.592973, -86.264015,  5)); //974

        // Entries 975 to 981 run south-east about 300 m per step. Entry 982 (5) lies about 122 m
        // north-west of pair 980/981.
        add(new MockLocation (41.590179, -86.261261,  3.2f)); //975
        add(new MockLocation (41.588013, -86.259003,  3.2f)); //976
        add(new MockLocation (41.585846, -86.256813,  3.2f)); //977
        add(new MockLocation (41.583694, -86.254593,  3.2f)); //978
        add(new MockLocation (41.581497, -86.252472,  3.2f)); //979
        add(new MockLocation (41.579086, -86.250771,  4.0f)); //980
        add(new MockLocation (41.579086, -86.250771,  4.0f)); //981

        add(new MockLocation (41.580090, -86.251373,  5)); //982

        add(new MockLocation (41.576508, -86.249527,  4.0f)); //983
        add(new MockLocation (41.576508, -86.249527,  4.0f)); //984
        // 2.8 first appears as the third argument here. From here to the end, the entries that are
        // not 5 take 2.8, 3.2, 3.6, 4.0 or 4.4. Entries 983 to 992 come in pairs heading
        // south-south-east, with 993 once.
        add(new MockLocation (41.573853, -86.248779, 2.8f)); //985
        add(new MockLocation (41.573853, -86.248779, 2.8f)); //986
        add(new MockLocation (41.571274, -86.248253,  3.2f)); //987
        add(new MockLocation (41.571274, -86.248253,  3.2f)); //988
        add(new MockLocation (41.568695, -86.247719,  4.0f)); //989
        add(new MockLocation (41.568695, -86.247719,  4.0f)); //990
        add(new MockLocation (41.566055, -86.247139,  4.0f)); //991
        add(new MockLocation (41.566055, -86.247139,  4.0f)); //992
        add(new MockLocation (41.563309, -86.246758, 2.8f)); //993

        // Entries 994 and 995 (5) lie about 121 m and 91 m north of entry 993.
        add(new MockLocation (41.564398, -86.246870,  5)); //994
        add(new MockLocation (41.564129, -86.246840,  5)); //995

        // Entries 996 to 1001 hold a nearly due-south line. Entry 1002 (5) lies about 154 m north
        // of 1001, between 1000 and 1001.
        add(new MockLocation (41.560577, -86.246613, 2.8f)); //996
        add(new MockLocation (41.557587, -86.246651, 2.8f)); //997
        add(new MockLocation (41.554840, -86.246681, 2.8f)); //998
        add(new MockLocation (41.552109, -86.246826,  3.2f)); //999
        add(new MockLocation (41.549393, -86.247124, 2.8f)); //1000

        add(new MockLocation (41.546707, -86.247643, 3.6f)); //1001

        add(new MockLocation (41.548075, -86.247325,  5)); //1002

        // Entries 1003 to 1009 curve from south-south-west to due south. Entry 1010 (5) lies about
        // 149 m north of pair 1008/1009.
        add(new MockLocation (41.544022, -86.248207,  4.0f)); //1003
        add(new MockLocation (41.541351, -86.248833, 3.6f)); //1004
        add(new MockLocation (41.538666, -86.249451, 2.8f)); //1005
        add(new MockLocation (41.535980, -86.250000, 2.8f)); //1006
        add(new MockLocation (41.533264, -86.250175, 2.8f)); //1007
        add(new MockLocation (41.530548, -86.250175, 2.8f)); //1008
        add(new MockLocation (41.530548, -86.250175, 2.8f)); //1009
        add(new MockLocation (41.531893, -86.250161,  5)); //1010
        // Entries 1011 to 1020 come in pairs with longitude between -86.25016 and -86.25013, each
        // new point about 0.002716 degree (about 301 m) further south.
        add(new MockLocation (41.527817, -86.250160, 2.8f)); //1011
        add(new MockLocation (41.527817, -86.250160, 2.8f)); //1012
        add(new MockLocation (41.525101, -86.250160, 2.8f)); //1013
        add(new MockLocation (41.525101, -86.250160, 2.8f)); //1014
        add(new MockLocation (41.522369, -86.250145, 2.8f)); //1015
        add(new MockLocation (41.522369, -86.250145, 2.8f)); //1016
        add(new MockLocation (41.519653, -86.250145,  3.2f)); //1017
        add(new MockLocation (41.519653, -86.250145,  3.2f)); //1018
        add(new MockLocation (41.516937, -86.250130,  3.2f)); //1019
        add(new MockLocation (41.516937, -86.250130,  3.2f)); //1020

        // Entries 1021 to 1023 interleave: 1021 (5) lies about 151 m south of pair 1019/1020, 1022
        // lies another 181 m south, and 1023 (5) comes back about 150 m north, within 31 m of
        // 1021.
        add(new MockLocation (41.515574, -86.250107,  5)); //1021
        add(new MockLocation (41.513947, -86.250114,  3.6f)); //1022
        add(new MockLocation (41.515298, -86.250107,  5)); //1023

        // Entries 1024 to 1028 curve from due south to south-west. Entry 1029 (5) sits between
        // 1028 and 1030, about 119 m past 1028.
        add(new MockLocation (41.511215, -86.250160,  3.2f)); //1024
        add(new MockLocation (41.508484, -86.250175,  3.2f)); //1025
        add(new MockLocation (41.505753, -86.250534,  3.2f)); //1026
        add(new MockLocation (41.503113, -86.251289,  3.2f)); //1027
        add(new MockLocation (41.500519, -86.252426,  3.2f)); //1028
        add(new MockLocation (41.499515, -86.252933,  5)); //1029
        // Entries 1030 to 1035 head south-west, with 4.4 for 1034 and 1035. Entry 1036 (5) lies
        // about 120 m past 1035, between it and 1037.
        add(new MockLocation (41.498062, -86.253967, 2.8f)); //1030
        add(new MockLocation (41.495758, -86.255890, 2.8f)); //1031
        add(new MockLocation (41.493622, -86.258148,  3.2f)); //1032
        add(new MockLocation (41.491730, -86.260727, 2.8f)); //1033
        add(new MockLocation (41.489899, -86.263405,  4.4f)); //1034
        add(new MockLocation (41.488083, -86.266098,  4.4f)); //1035

        add(new MockLocation (41.487349, -86.267163,  5)); //1036
        // Entries 1037 to 1042 continue south-west. Entry 1043 (5) lies about 89 m past 1042.
        add(new MockLocation (41.486252, -86.268784,  3.2f)); //1037
        add(new MockLocation (41.484421, -86.271469,  3.2f)); //1038
        add(new MockLocation (41.482590, -86.274155,  3.2f)); //1039
        add(new MockLocation (41.480743, -86.276810, 2.8f)); //1040
        add(new MockLocation (41.478714, -86.279755, 2.8f)); //1041
        add(new MockLocation (41.476746, -86.282242, 2.8f)); //1042

        add(new MockLocation (41.476110, -86.282894,  5)); //1043

        // Entries 1044 to 1055 come in pairs on a south-south-west heading. Entries 1056 and 1057
        // (5) follow about 87 m and 117 m past pair 1054/1055.
        add(new MockLocation (41.474457, -86.284195, 2.8f)); //1044
        add(new MockLocation (41.474457, -86.284195, 2.8f)); //1045
        add(new MockLocation (41.471924, -86.285515, 2.8f)); //1046
        add(new MockLocation (41.471924, -86.285515, 2.8f)); //1047
        add(new MockLocation (41.469330, -86.286591, 2.8f)); //1048
        add(new MockLocation (41.469330, -86.286591, 2.8f)); //1049
        add(new MockLocation (41.466736, -86.287682,  3.2f)); //1050
        add(new MockLocation (41.466736, -86.287682,  3.2f)); //1051
        add(new MockLocation (41.464142, -86.288750, 2.8f)); //1052
        add(new MockLocation (41.464142, -86.288750, 2.8f)); //1053
        add(new MockLocation (41.461548, -86.289841,  3.2f)); //1054
        add(new MockLocation (41.461548, -86.289841,  3.2f)); //1055

        add(new MockLocation (41.460795, -86.290135,  5)); //1056
        add(new MockLocation (41.460539, -86.290244,  5)); //1057

        // Entries 1058 to 1063 bend from south-south-west to due south. Entry 1064 (5) lies about
        // 90 m past 1063.
        add(new MockLocation (41.458954, -86.290916, 3.6f)); //1058
        add(new MockLocation (41.456314, -86.291992,  3.2f)); //1059
        add(new MockLocation (41.453659, -86.292686, 2.8f)); //1060
        add(new MockLocation (41.450958, -86.292778, 3.6f)); //1061
        add(new MockLocation (41.448212, -86.292793, 3.2f)); //1062
        add(new MockLocation (41.445480, -86.292763, 2.8f)); //1063

        add(new MockLocation (41.444672, -86.292720,  5)); //1064

        // Entries 1065 to 1076 come in pairs heading south-south-west. Entries 1077 and 1078 (5)
        // lie about 60 m and 90 m past pair 1075/1076.
        add(new MockLocation (41.442749, -86.292778, 3.6f)); //1065
        add(new MockLocation (41.442749, -86.292778, 3.6f)); //1066
        add(new MockLocation (41.440018, -86.292870, 3.6f)); //1067
        add(new MockLocation (41.440018, -86.292870, 3.6f)); //1068
        add(new MockLocation (41.437119, -86.293678, 2.8f)); //1069
        add(new MockLocation (41.437119, -86.293678, 2.8f)); //1070
        add(new MockLocation (41.434555, -86.294907,  3.2f)); //1071
        add(new MockLocation (41.434555, -86.294907,  3.2f)); //1072
        add(new MockLocation (41.432007, -86.296143, 2.8f)); //1073
        add(new MockLocation (41.432007, -86.296143, 2.8f)); //1074
        add(new MockLocation (41.429428, -86.297363, 2.8f)); //1075
        add(new MockLocation (41.429428, -86.297363, 2.8f)); //1076

        add(new MockLocation (41.428909, -86.297553,  5)); //1077
        add(new MockLocation (41.428647, -86.297657,  5)); //1078

        // Entries 1079 to 1084 turn to due south. Entry 1085 (5) lies about 61 m past 1084,
        // slightly east.
        add(new MockLocation (41.426788, -86.298256, 2.8f)); //1079
        add(new MockLocation (41.424103, -86.298698,  3.2f)); //1080
        add(new MockLocation (41.421371, -86.298683,  3.2f)); //1081
        add(new MockLocation (41.418655, -86.298485,  4.0f)); //1082
        add(new MockLocation (41.415939, -86.298286, 2.8f)); //1083
        add(new MockLocation (41.413208, -86.298080,  4.0f)); //1084

        add(new MockLocation (41.412671, -86.297936,  5)); //1085

        // Entries 1086 to 1091 run south-east. Entry 1092 (5) lies about 27 m past 1091.
        add(new MockLocation (41.410568, -86.297134, 2.8f)); //1086
        add(new MockLocation (41.408157, -86.295441,  3.2f)); //1087
        add(new MockLocation (41.405731, -86.293846,  4.0f)); //1088
        add(new MockLocation (41.403183, -86.292595,  3.2f)); //1089
        add(new MockLocation (41.400558, -86.291565, 2.8f)); //1090

        add(new MockLocation (41.397675, -86.290451,  3.2f)); //1091

        add(new MockLocation (41.397448, -86.290326,  5)); //1092

        // Entries 1093 to 1098 come in pairs on a south-south-east heading, about 300 m per step.
        add(new MockLocation (41.394806, -86.289337, 2.8f)); //1093
        add(new MockLocation (41.394806, -86.289337, 2.8f)); //1094
        add(new MockLocation (41.392197, -86.288330, 2.8f)); //1095
        add(new MockLocation (41.392197, -86.288330, 2.8f)); //1096
        add(new MockLocation (41.389603, -86.287308, 2.8f)); //1097
        add(new MockLocation (41.389603, -86.287308, 2.8f)); //1098

        // The last entry, 1099, appears once and lies about 305 m past pair 1097/1098. In a
        // straight line from entry 01 it is about 1.3993 degree of latitude (about 155 km) south
        // and 0.187 degree of longitude (about 15 km) west, so the two ends are roughly 156 km
        // apart.
        add(new MockLocation (41.386963, -86.286278, 3.6f)); //1099
    }};

}
