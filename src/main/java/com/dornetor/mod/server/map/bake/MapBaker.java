/*
 * Bakes one tile of UNITS×UNITS blocks into a SIZE×SIZE ARGB image under an oblique projection
 * where screen v = z·SIN − y·COS, so only top faces and +z sides are ever seen. bake() first has
 * load() copy MapColumns2 columns into a local short grid with margins, then walks N supersample
 * columns: per block x it lists solid and water faces, paint() gives each screen row to its
 * nearest face, shadeColumn() lights that point and paintWater() records water-surface depth.
 * outline() then darkens depth breaks and tints water by thickness, and finish() averages 2×2
 * samples into pixels. All grids and buffers are instance fields refilled on every bake.
 */
package com.dornetor.mod.server.map.bake;

/**
 * Строит плашку карты: проекция под фиксированным углом, направленный свет, тени, AO,
 * полупрозрачная вода и контур по разрыву глубины.
 * Рендер идёт по столбцам суперсэмпла: владелец каждой строки экрана, затем шейдинг,
 * глубина воды; после — контур, цвет водной толщи по длине пути и сведение в пиксели.
 * Источник колонн — MapColumns2.column().
 */
public final class MapBaker {

    // геометрия изометрии
    public static final int UNITS = 128;          // блоков на плашку (в плане)
    public static final int PX = 4;               // 512/128
    /**
     * Output edge in pixels: 128 × 4 = 512; finish() maps each pixel to 2×2 supersamples, since S
     * = 8 samples per block is twice PX.
     */
    public static final int SIZE = UNITS * PX;
    /**
     * Depth is −(z·COS + y·SIN), so larger z and y give smaller depth, meaning nearer; at 50° SIN
     * ≈ 0.766 and COS ≈ 0.643.
     */
    public static final double PITCH = Math.toRadians(50.0);
    public static final float SIN = (float) Math.sin(PITCH), COS = (float) Math.cos(PITCH);

    // суперсэмплинг
    private static final int S = 8, BORDER = 2, N = UNITS * S + BORDER * 2;
    /**
     * Inclusive bounds: load() stores y from YMIN to YMAX, giving gny = YMAX − YMIN + 1 layers.
     */
    private final int YMIN, YMAX; // диапазон высот локальной сетки

    // direct lighting (солнце, уходит в тени)
    private static final int SHADOW_STEPS = 60; // длина рейкаста теней (шаг 0.5 → 30 блоков по лучу)
    private static final float SUN_EL = (float) Math.toRadians(44);
    /**
     * Unit vector toward the sun: the horizontal part cos(44°) splits 0.5 to −x and 0.866 to +z,
     * so its length is 1 and 60 steps of 0.5 cover 30 blocks.
     */
    private static final float SUNX = (float) (-0.5 * Math.cos(SUN_EL)), SUNY = (float) Math.sin(SUN_EL),
            SUNZ = (float) (0.866 * Math.cos(SUN_EL));

    // поле вокруг плашки в локальной сетке (блоков)
    public static final int MARGIN = 32;

    // ── тюнинг «красивости» (всё здесь; не по месту) ──────────────────────────
    private static final float AMB = 0.34f, DIR = 0.62f;  // яркость: окружение × прямой свет
    private static final float HSHADE = 0.22f;            // доп. затенение оврагов ∝ высота
    private static final float CORNER = 1.5f;             // усиление AO в углах
    // насколько перекрытое небо гасит окружающий свет (остаток не уходит в полную черноту)
    private static final float SKYOCC = 0.85f;
    private static final float[] SUNT = {1.05f, 1.0f, 0.94f};   // тёплый прямой свет
    private static final float[] SKYT = {0.88f, 0.94f, 1.08f};  // холодное окружающее
    private static final float SAT = 1.25f, EXPO = 1.16f;       // насыщенность, экспозиция
    /**
     * EDGE is in block units of depth, compared between samples BORDER apart.
     */
    private static final float OUTLINE = 0.38f, EDGE = 1.5f;    // контур по разрыву глубины, порог (суб-блок)
    // небо: 13 направлений, верх ×2
    private static final float[][] SKYDIRS = skyDirs();
    /**
     * Weight 2 for straight up, 1 for each of the six upper-ring directions, 0.7 for the six low
     * ones.
     */
    private static final float[] SKYW = {2f, 1f, 1f, 1f, 1f, 1f, 1f, .7f, .7f, .7f, .7f, .7f, .7f};
    /**
     * Sum of SKYW (12.2), so sky() returns a fraction in 0..1.
     */
    private static final float SKYSUM = 2 + 6 * 1 + 6 * .7f;
    // коды поверхностей
    private static final int TOP = 0, SOUTH = 1, BTOP = 2, BSOUTH = 3, CROSSF = 4; private static final short ROCK = -1;
    private final MapLooks.Look[] looks;
    private final MapColumns2 world;
    /**
     * Indexed by block id; true for look kinds 1 and 3, which are the only ids occ() treats as
     * blockers.
     */
    private final boolean[] solidId;     // только общая непрозрачность (для света/AO)
    private final MapLooks.Look rock = new MapLooks.Look();

    // ── локальная сетка (вокруг текущей плашки) ────────────────────────────
    private short[] grid = new short[0];
    /**
     * Local grid origin and extent in blocks, set by load(); at() lays cells out x-major, then z,
     * then y.
     */
    private int gx0, gz0, gnx, gnz, gny;
    /**
     * Per-sample linear colour, solid depth and water-surface depth over N×N = 1028×1028 samples,
     * indexed row·N + column.
     */
    private final float[] r = new float[N * N], g = new float[N * N], b = new float[N * N],
            depth = new float[N * N], wdepth = new float[N * N];
    /**
     * Set where a solid face was shaded; outline() also sets it under water so water-only samples
     * reach finish().
     */
    private final boolean[] has = new boolean[N * N];
    /**
     * For the current sample column, the face index owning each row or −1; paint() fills it for
     * shadeColumn(), and paintWater() then clears and reuses it.
     */
    private final int[] rowFace = new int[N];
    /**
     * Sky visibility per (z, y) cell for the current block x; −1 marks an empty slot.
     */
    private final float[] skyCache;
    private boolean fillSea;   // пустые колонны заполняются морем (только конструктор по умолчанию)

    /**
     * Heights 30..240 with sea filling on; the other constructor leaves fillSea false.
     */
    public MapBaker(MapLooks.Look[] looks, MapColumns2 world) { this(looks, world, 30, 240); fillSea = true; }
    /**
     * One x slice of columns along z, refilled for every x in load().
     */
    private int[][] colBuf = new int[0][];
    private int[] seaRef, seaTemplate; // seaRef — самая глубокая колонна моря (fallback); seaTemplate — глубокая, лучше глубины STD
    private static final int DEEP = 15, STD = 17; // мин. глубина «глубокого» моря; предпочтительная глубина шаблона

    public MapBaker(MapLooks.Look[] looks, MapColumns2 world, int ymin, int ymax) {
        this.looks = looks; this.world = world; this.YMIN = ymin; this.YMAX = ymax;
        // load() caps gnz at 800 and sky keys can use oy = YMAX + 1, hence one spare height; sky()
        // range-checks every key anyway.
        this.skyCache = new float[(YMAX - YMIN + 2) * 800];
        solidId = new boolean[looks.length];
        for (int i = 0; i < looks.length; i++) solidId[i] = looks[i].kind == 1 || looks[i].kind == 3;
        // 768 = 16 × 16 texels × 3 channels, shared by top and side.
        rock.kind = 1; float[] gr = new float[768]; java.util.Arrays.fill(gr, 0.2f); rock.top = gr; rock.side = gr;
    }


    private static float[][] skyDirs() { // 13 направлений неба: верх + конус горизонта(2 яруса) × шаг 60°
        float[][] d = new float[13][];
        d[0] = new float[]{0, 1, 0};
        for (int i = 0; i < 6; i++) {
            // Angles step by 1.05 rad, about 60°; the upper ring has 0.7 up and 0.7 out, the lower
            // ring 0.32 up and 0.95 out, offset by 0.5 rad; the vectors are not normalised.
            double a = i * 1.05; d[1 + i] = new float[]{(float) (Math.cos(a) * .7), .7f, (float) (Math.sin(a) * .7)};
            double bb = .5 + i * 1.05; d[7 + i] = new float[]{(float) (Math.cos(bb) * .95), .32f, (float) (Math.sin(bb) * .95)};
        }
        return d;
    }

    // ── доступ к выборке ────────────────────────────────────────────────────
    private int at(int x, int y, int z) { return (x - gx0) * gnz * gny + (z - gz0) * gny + (y - YMIN); }

    private boolean in(int x, int y, int z) {
        return x >= gx0 && x < gx0 + gnx && z >= gz0 && z < gz0 + gnz && y >= YMIN && y < YMIN + gny;
    }

    /**
     * Cells outside the grid count as open, so shadow rays, sky rays and AO find no blockers past
     * the grid edge.
     */
    private boolean occ(int x, int y, int z) {
        if (!in(x, y, z)) return false;
        short s = grid[at(x, y, z)];
        return s == ROCK || (s > 0 && s < solidId.length && solidId[s]);
    }

    /**
     * Outside the grid reads as 0, which look() maps to null.
     */
    private int id(int x, int y, int z) { return in(x, y, z) ? grid[at(x, y, z)] : 0; }

    /**
     * Returns null for 0, other negatives and ids past the table; callers must check where that
     * can occur.
     */
    private MapLooks.Look look(int s) { return s == ROCK ? rock : (s > 0 && s < looks.length ? looks[s] : null); }

    private boolean water(int x, int y, int z) { MapLooks.Look l = look(id(x, y, z)); return l != null && l.kind == 5; }

    private void load(int u, int v) {
        // по x — плашка с полями; по z — всё, что проецируется в диапазон v плашки на высотах YMIN..YMAX
        float v0 = v * UNITS, v1 = v0 + UNITS;
        // x covers the tile plus MARGIN and BORDER on both sides: 128 + 64 + 4 = 196 blocks.
        gx0 = u * UNITS - MARGIN - BORDER;
        gnx = UNITS + MARGIN * 2 + BORDER * 2;
        // z range is every z whose blocks project into v0..v1 at some height; with the default
        // 30..240 and v = 0: floor(30·0.643/0.766) − 34 = −9 and ceil((128 + 240·0.643)/0.766) +
        // 34 = 403, giving gnz = 412.
        gz0 = (int) Math.floor((v0 + YMIN * COS) / SIN) - MARGIN - BORDER;
        int z1 = (int) Math.ceil((v1 + YMAX * COS) / SIN) + MARGIN + BORDER;
        // Capped at 800 so it matches the skyCache sizing; z beyond the cap are not loaded.
        gnz = Math.min(800, z1 - gz0);
        gny = YMAX - YMIN + 1;
        int need = gnx * gnz * gny;
        // The array is reused and only the first need cells are cleared; it grows only when a
        // larger grid is needed.
        if (grid.length < need) grid = new short[need]; else java.util.Arrays.fill(grid, 0, need, (short) 0);
        if (colBuf.length < gnz) colBuf = new int[gnz][];
        // seaRef is rebuilt per tile, but seaTemplate is not cleared, so a template found in an
        // earlier bake carries over.
        seaRef = null;
        if (fillSea) { // выборка с шагом 4: fallback-колонна — самая глубокая; шаблон — глубокая, лучше глубины STD
            for (int x = gx0; x < gx0 + gnx; x += 4)
                for (int z = gz0; z < gz0 + gnz; z += 4) {
                    int[] c = world.column(x, z);
                    // c[1] is the length of the first run, so seaRef ends up as the sampled sea
                    // column with the longest top water run.
                    if (deep(c) && (seaRef == null || c[1] > seaRef[1])) seaRef = c;
                    // The first deep column becomes the template and is replaced only by one whose
                    // first run is exactly STD, after which it stays.
                    if (deep(c) && (seaTemplate == null || seaTemplate[1] != STD && c[1] == STD)) seaTemplate = c;
                }
        }
        for (int x = gx0; x < gx0 + gnx; x++) {
            // The whole z slice is fetched first so fillMissing() can look both ways along z.
            for (int z = gz0; z < gz0 + gnz; z++) colBuf[z - gz0] = world.column(x, z);
            if (fillSea) fillMissing(colBuf, gnz);
            for (int z = gz0; z < gz0 + gnz; z++) {
                int[] c = colBuf[z - gz0]; if (c == null) continue;
                // low starts at MAX_VALUE, so a column with no triples is filled with ROCK over
                // the whole height.
                int low = Integer.MAX_VALUE; // нижняя граница заполненных блоков колонны
                // Each triple is (top y, block count, id), the run covering top down to top −
                // count + 1.
                for (int k = 0; k < c.length; k += 3) { int top = c[k], n = c[k + 1], idv = c[k + 2];
                    low = Math.min(low, top - n + 1);
                    // Runs are clipped to YMIN..YMAX; gaps between runs stay 0, air.
                    for (int y = Math.min(top, YMAX); y > top - n && y >= YMIN; y--) grid[at(x, y, z)] = (short) idv; }
                // всё, что ниже — сплошная скала до YMIN (иначе колонна «висит» над пустотой)
                for (int y = YMIN; y < low && y <= YMAX; y++) grid[at(x, y, z)] = ROCK;
            }
        }
    }

    /**
     * Looks only at the first triple: its id must be a water look, kind 5.
     */
    private boolean sea(int[] c) { if (c == null || c.length < 3) return false;
        int id = c[2]; return id > 0 && id < looks.length && looks[id] != null && looks[id].kind == 5; }
    /**
     * Deep means the first water run is at least DEEP (15) blocks tall.
     */
    private boolean deep(int[] c) { return sea(c) && c[1] >= DEEP; }
    /** Заполняет пустые колонны морем: шаблоном, иначе ближайшей глубокой колонной по z, иначе seaRef. */
    private void fillMissing(int[][] cols, int n) {
        // Forward pass: from[i] holds the last deep column before a null slot, or −1.
        int[] from = new int[n]; int last = -1;
        for (int i = 0; i < n; i++) { if (cols[i] != null) { if (deep(cols[i])) last = i; from[i] = -1; } else from[i] = last; }
        last = -1;
        // Backward pass takes the next deep column only when it is strictly closer; with deep
        // columns at 2 and 8, slot 5 is 3 from each and keeps 2.
        for (int i = n - 1; i >= 0; i--) {
            if (cols[i] != null) { if (deep(cols[i])) last = i; }
            else if (last >= 0 && (from[i] < 0 || last - i < i - from[i])) from[i] = last;
        }
        // A template, when present, always wins over the nearest-column choice.
        for (int i = 0; i < n; i++) if (cols[i] == null) cols[i] = seaTemplate != null ? seaTemplate : (from[i] >= 0 ? cols[from[i]] : seaRef);
    }

    // ── главный рендер: по столбцам суперсэмпла ──────────────────────────────
    public int[] bake(int u, int v) {
        // load() must run first: everything below reads gx0, gz0 and the grid it sets.
        load(u, v);
        java.util.Arrays.fill(has, false);
        // MAX_VALUE means nothing drawn; paintWater() and outline() rely on it.
        java.util.Arrays.fill(depth, Float.MAX_VALUE);
        java.util.Arrays.fill(wdepth, Float.MAX_VALUE);
        java.util.Arrays.fill(r, 0f); java.util.Arrays.fill(g, 0f); java.util.Arrays.fill(b, 0f);
        float v0 = v * UNITS;
        int prevX = Integer.MIN_VALUE; int[][] faces = null, wfaces = null;
        for (int i = 0; i < N; i++) {
            // Sample centre in world x; i = 2 gives u·128 + 0.0625, and x changes every 8 columns.
            float wx = u * UNITS + ((i - BORDER) + 0.5f) / S; int x = (int) Math.floor(wx); float fx = wx - x;
            // Face lists depend only on x, so they are rebuilt once per block; skyCache keys omit
            // x and must be cleared here.
            if (x != prevX) { prevX = x; faces = faceList(x); wfaces = waterList(x);
                java.util.Arrays.fill(skyCache, 0, Math.min(skyCache.length, gny * gnz), -1f); }
            paint(faces, x, fx, v0);     // владелец каждой строки экрана
            shadeColumn(i, x, fx, v0, faces); // свет + тень + AO
            // Must follow shadeColumn(), since paintWater() clears rowFace.
            paintWater(wfaces, i, x, v0); // глубина воды
        }

        outline();
        // finish() returns null when no sample was drawn.
        return finish();
    }

    /** все рисуемые поверхности колонны: {z,y,forms}. forms: 0=верх, 1=борт z+, 2=верх бруска,
     *  3=борт z+ бруска, 4=крестообразное растение. */
    private int[][] faceList(int x) {
        int cap = 2048, n = 0; int[] zs = new int[cap], ys = new int[cap], ts = new int[cap];
        // Faces are emitted z ascending, then y ascending; paint() relies on this order so nearer
        // faces come later.
        for (int z = gz0; z < gz0 + gnz; z++) for (int y = YMIN; y <= YMAX; y++) {
            int s = grid[at0(x, y, z)]; if (s == 0) continue; MapLooks.Look l = look(s); if (l == null) continue;
            int kind = l.kind;
            if (kind == 0 || kind == 5 || l.skip) continue; // воздух / вода / "не рисовать"
            // Up to two entries per cell, hence the n + 2 check before growing.
            if (n + 2 >= cap) { cap *= 2; zs = java.util.Arrays.copyOf(zs, cap); ys = java.util.Arrays.copyOf(ys, cap); ts = java.util.Arrays.copyOf(ts, cap); }
            if (kind == 1 || kind == 3 || kind == 6) {
                // Kind 6 is drawn like a full block but occ() never counts it, so it hides no
                // neighbouring face; the +z side is skipped at the last loaded z.
                boolean s1 = !occ(x, y + 1, z), s2 = !occ(x, y, z + 1) && (z + 1 < gz0 + gnz);
                if (s1) { zs[n] = z; ys[n] = y; ts[n++] = 0; }
                if (s2) { zs[n] = z; ys[n] = y; ts[n++] = 1; }
            } else if (kind == 2) {               // верх бруска + борт
                // Slabs always emit both top and side, without neighbour checks.
                zs[n] = z; ys[n] = y; ts[n++] = 2; zs[n] = z; ys[n] = y; ts[n++] = 3;
            } else if (kind == 4) {               // крест
                zs[n] = z; ys[n] = y; ts[n++] = CROSSF;
            } // прочие виды не рисуются
        }
        return new int[][]{java.util.Arrays.copyOf(zs, n), java.util.Arrays.copyOf(ys, n), java.util.Arrays.copyOf(ts, n)};
    }

    /**
     * Out-of-range coordinates give index 0, not air; faceList() only calls it inside the grid.
     */
    private int at0(int x, int y, int z) { return in(x, y, z) ? at(x, y, z) : 0; }

    /** водные поверхности колонны: {z,y,forms}. forms: 0=гладь, 1=борт z+ (только выше y=63). */
    private int[][] waterList(int x) {
        int cap = 2048, n = 0; int[] zs = new int[cap], ys = new int[cap], ts = new int[cap];
        for (int z = gz0; z < gz0 + gnz; z++) for (int y = YMIN; y <= YMAX; y++) {
            if (!water(x, y, z)) continue;
            if (n + 2 >= cap) { cap *= 2; zs = java.util.Arrays.copyOf(zs, cap); ys = java.util.Arrays.copyOf(ys, cap); ts = java.util.Arrays.copyOf(ts, cap); }
            // Surface only where the cell above is neither water nor solid.
            if (!water(x, y + 1, z) && !occ(x, y + 1, z)) { zs[n] = z; ys[n] = y; ts[n++] = 0; }
            // +z sides only above y = 63 and inside the grid.
            if (!water(x, y, z + 1) && !occ(x, y, z + 1) && z + 1 < gz0 + gnz && y > 63) { zs[n] = z; ys[n] = y; ts[n++] = 1; }
        }
        return new int[][]{java.util.Arrays.copyOf(zs, n), java.util.Arrays.copyOf(ys, n), java.util.Arrays.copyOf(ts, n)};
    }

    /** Глубина водной поверхности в столбце i — только там, где она ближе твёрдой поверхности. */
    private void paintWater(int[][] f, int i, int x, float v0) {
        int[] zs = f[0], ys = f[1], ts = f[2];
        // One block of slack past the tile's v range, so faces reaching into the border rows still
        // paint them.
        float vmin = v0 - 1f, vmax = v0 + UNITS + 1f;
        java.util.Arrays.fill(rowFace, -1);
        for (int k = 0; k < zs.length; k++) {
            int z = zs[k], y = ys[k]; float a, c;
            // The water surface sits at y + 0.9, slightly below the block top.
            if (ts[k] == 0) { a = z * SIN - (y + 0.9f) * COS; c = (z + 1) * SIN - (y + 0.9f) * COS; }
            else { a = (z + 1) * SIN - (y + 0.9f) * COS; c = (z + 1) * SIN - y * COS; }
            if (c < vmin || a > vmax) continue; fillRows(a, c, v0, k);
        }
        for (int row = 0; row < N; row++) {
            int k = rowFace[row]; if (k < 0) continue; float v = ((row - BORDER) + 0.5f) / S + v0; float hy, hz;
            // Recovers the 3D point from row v: on the surface height is known and z follows, on a
            // side z is known and height follows.
            if (ts[k] == 0) { hy = ys[k] + 0.9f; hz = (v + hy * COS) / SIN; } else { hz = zs[k] + 1; hy = (hz * SIN - v) / COS; }
            // Recorded only where water is nearer than the solid sample; where no solid exists
            // depth is MAX_VALUE, so it always records.
            float d = -(hz * COS + hy * SIN); int idx = row * N + i; if (d < depth[idx]) wdepth[idx] = d;
        }
    }

    /** Первый ряд суперсэмпла, центр которого лежит не выше экранной координаты v
     *  (центр ряда i: v0 + (i - BORDER + 0.5) / S). */
    private int rowOf(float v, float v0) { return (int) Math.ceil((v - v0) * S + BORDER - 0.5f); }

    /** Отдаёт ряды экрана между start и end поверхности value. */
    private void fillRows(float start, float end, float v0, int value) {
        // rowOf(v0, v0) = ceil(2 − 0.5) = 2, the first row inside the border; rows from start up
        // to but excluding end are filled.
        int r0 = Math.max(0, rowOf(start, v0));
        int r1 = Math.min(N, rowOf(end, v0));
        for (int k = r0; k < r1; k++) rowFace[k] = value;
    }

    private void paint(int[][] f, int x, float fx, float v0) {
        // Вместо z-буфера: ряд экрана получает последняя покрывшая его грань; грани идут по z, затем по y,
        // поэтому ближние перекрывают дальние.
        java.util.Arrays.fill(rowFace, -1);
        // Faces are written in list order, so the last writer per row wins.
        int[] zs = f[0], ys = f[1], ts = f[2];
        float vmin = v0 - 1f, vmax = v0 + UNITS + 1f;
        for (int i = 0; i < zs.length; i++) {
            int z = zs[i], y = ys[i], t = ts[i]; float a, c; MapLooks.Look l;
            switch (t) {
                // Top face spans v from its back edge z to its front edge z + 1 at height y + 1.
                case 0 -> { a = z * SIN - (y + 1) * COS; c = (z + 1) * SIN - (y + 1) * COS; }
                // +z side spans v from its top edge y + 1 down to y at z + 1.
                case 1 -> { a = (z + 1) * SIN - (y + 1) * COS; c = (z + 1) * SIN - y * COS; }
                case CROSSF -> { // вертикальная плоскость через центр блока: ряды берутся по маске непрозрачности текстуры
                    // The plant plane is only drawn for the middle 70% of the block in x.
                    if (fx < 0.15f || fx > 0.85f) continue; float zp = z + 0.5f;
                    float a1 = zp * SIN - (y + 1) * COS, c1 = zp * SIN - y * COS;
                    if (c1 < vmin || a1 > vmax) continue; l = look(grid[at(x, y, z)]);
                    int uIdx = Math.min(15, (int) (fx * 16));
                    int r0 = Math.max(0, rowOf(a1, v0)), r1 = Math.min(N, rowOf(c1, v0));
                    for (int k = r0; k < r1; k++) {
                        float vv = (k - BORDER + 0.5f) / S + v0, hy = (zp * SIN - vv) / COS;
                        // Texture row 0 is the block top, so height y + 1 maps to row 0 and y to
                        // row 15.
                        int vt = Math.max(0, Math.min(15, (int) ((1f - (hy - y)) * 16)));
                        // Only opaque texels claim a row, so faces behind a plant show through its
                        // gaps.
                        if (l.opaque[vt * 16 + uIdx]) rowFace[k] = i;
                    }
                    continue;
                }
                // box: [0],[1] x extent, [2] bottom, [3] top, [4],[5] z extent, all fractions of
                // the block; samples outside the x extent skip the face.
                default -> { float[] bx = look(grid[at(x, y, z)]).box; if (bx == null || fx < bx[0] || fx > bx[1]) continue;
                    float h = y + bx[3];
                    if (t == 2) { a = (z + bx[4]) * SIN - h * COS; c = (z + bx[5]) * SIN - h * COS; }
                    else { float zp = z + bx[5]; a = zp * SIN - h * COS; c = zp * SIN - (y + bx[2]) * COS; } }
            }
            // Culls faces wholly outside the tile's v range before filling rows.
            if (c < vmin || a > vmax) continue; fillRows(a, c, v0, i);
        }
    }

    /** Один столб экрана: из его владельца строится ТОЧКА (высота hy, глубина hz), затем свет,
     *  тень, AO и запись — всё в одном проходе. */
    private void shadeColumn(int i, int x, float fx, float v0, int[][] f) {
        for (int row = 0; row < N; row++) {
            int fi = rowFace[row]; if (fi < 0) continue;
            float v = ((row - BORDER) + 0.5f) / S + v0;
            int z = f[0][fi], y = f[1][fi], t = f[2][fi];
            MapLooks.Look l = look(grid[at(x, y, z)]); float[] bx = l.box;
            // Top faces know their height and solve z from v; sides and plants know z and solve
            // height, the inverse of the projection.
            boolean top = t == 0 || t == 2; float hy, hz;
            // точка грани под рядом: у верхних граней известна высота, у бортов — z
            if (top) { hy = t == 2 ? y + bx[3] : y + 1; hz = (v + hy * COS) / SIN; }
            else { hz = t == 1 ? z + 1 : (t == CROSSF ? z + 0.5f : z + bx[5]); hy = (hz * SIN - v) / COS; }
            // Clamped below 0.999 so ×16 stays under 16 and texel indices stay in 0..15.
            float frz = clamp01(hz - z), fry = clamp01(hy - y);
            int uu = Math.min(15, (int) (fx * 16));
            // Side textures are flipped so row 0 is the top of the block.
            int vv = top ? Math.min(15, (int) (frz * 16)) : Math.max(0, Math.min(15, (int) ((1f - fry) * 16)));
            float[] tex = top ? l.top : l.side; int ti = (vv * 16 + uu) * 3;
            float cr = tex[ti], cg = tex[ti + 1], cb = tex[ti + 2];
            // Lighting samples the open cell above a top face or in front of a side.
            int oy = top ? y + 1 : y, oz = top ? z : z + 1; // ячейка над поверхностью (освещённость)
            // Sides get SUNZ/SUNY ≈ 0.623/0.695 ≈ 0.90 of the direct light tops get.
            float lam = top ? 1f : Math.min(1.2f, SUNZ / SUNY);
            // The start is nudged 0.03 off the face so the ray does not hit its own block.
            boolean shadow = sunBlocked(x + fx, hy + (top ? 0.03f : 0f), hz + (top ? 0f : 0.03f));
            float sky = sky(x, oy, oz), ax = fx, ay = top ? frz : fry;
            float ao = ao(x, oy, oz, top, ax, ay);
            // CORNER sharpens AO for direct light: ao 0.5 gives max(0, 1 − 0.5·1.5) = 0.25.
            float aoSun = Math.max(0f, 1f - (1f - ao) * CORNER), aoSky = Math.min(ao, aoSun);
            float direct = shadow ? 0f : DIR * lam * aoSun;
            // Ambient never fully vanishes: sky 0 gives 1 − 0.85·0.85 = 0.2775 of the full term,
            // sky 1 gives 1.
            float amb = AMB * aoSky * (1f - SKYOCC * (1f - (0.15f + 0.85f * sky)));
            // Height shading: y = 0 gives hs 0.78, y ≥ 128 gives 1.22; sides also get 0.82.
            float above = Math.max(-1f, Math.min(1f, (hy - 64f) / 64f));
            float hs = 1f + HSHADE * above, face = top ? 1f : 0.82f;
            int idx = row * N + i;
            r[idx] = cr * (amb * SKYT[0] + direct * SUNT[0]) * hs * face;
            g[idx] = cg * (amb * SKYT[1] + direct * SUNT[1]) * hs * face;
            b[idx] = cb * (amb * SKYT[2] + direct * SUNT[2]) * hs * face;
            // Solid depth used by paintWater() and outline().
            depth[idx] = -(hz * COS + hy * SIN); has[idx] = true;
        }
    }

    /**
     * Upper bound 0.999 rather than 1 keeps ×16 indices below 16.
     */
    private static float clamp01(float v) { return v < 0f ? 0f : (v > 0.999f ? 0.999f : v); }

    private boolean sunBlocked(float px, float py, float pz) {
        for (int st = 1; st <= SHADOW_STEPS; st++) {
            float t = st * 0.5f;
            int ax = (int) Math.floor(px + SUNX * t), ay = (int) Math.floor(py + SUNY * t), az = (int) Math.floor(pz + SUNZ * t);
            // The sun ray only rises (SUNY > 0), so once above the grid nothing can block it.
            if (ay >= YMIN + gny) return false;
            if (occ(ax, ay, az)) return true;
        }
        return false;
    }

    private float sky(int x, int oy, int oz) {
        // Key omits x; bake() clears the cache whenever x changes.
        int key = (oz - gz0) * gny + (oy - YMIN);
        if (key >= 0 && key < skyCache.length && skyCache[key] >= 0) return skyCache[key];
        float sum = 0f;
        for (int d = 0; d < SKYDIRS.length; d++) {
            float[] dir = SKYDIRS[d]; boolean free = true;
            // Ten steps of 1.2 along each unnormalised direction, starting from the cell centre.
            for (int st = 1; st <= 10 && free; st++) {
                float t = st * 1.2f;
                if (occ((int) Math.floor(x + 0.5f + dir[0] * t), (int) Math.floor(oy + 0.5f + dir[1] * t), (int) Math.floor(oz + 0.5f + dir[2] * t))) free = false;
            }
            if (free) sum += SKYW[d];
        }
        float v = sum / SKYSUM;
        if (key >= 0 && key < skyCache.length) skyCache[key] = v; return v;
    }

    // ── ambient occlusion (углы/тени у стен) ────────────────────────────────
    private float ao(int x, int oy, int oz, boolean top, float a, float c) {
        // Returns 1 in open space and less near walls, blended bilinearly from four corner values.
        float sum = 0f;
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
            int dx = i == 0 ? -1 : 1, dq = j == 0 ? -1 : 1;
            // Tops vary in x and z around the cell above; sides vary in x and y around the cell in
            // front.
            int by = top ? oy : oy + dq, bz = top ? oz + dq : oz;
            boolean s1 = occ(x + dx, oy, oz), s2 = occ(x, by, bz), cn = occ(x + dx, by, bz);
            // Two blocked sides give 0.25 whatever the diagonal; otherwise each blocker removes
            // 0.25.
            float v = (s1 && s2) ? 0.25f : 1f - 0.25f * ((s1 ? 1 : 0) + (s2 ? 1 : 0) + (cn ? 1 : 0));
            // Weights sum to 1: a is the x fraction, c the z or y fraction.
            sum += v * (i == 0 ? 1f - a : a) * (j == 0 ? 1f - c : c);
        }
        return sum;
    }

    // ── контур по глубине + водная толща и блик ──────────────────────────────
    private void outline() {
        float[] src = depth; boolean[] dark = new boolean[N * N];
        // Skipping BORDER on each side keeps the ±BORDER neighbours inside the array.
        for (int y = BORDER; y < N - BORDER; y++) for (int x = BORDER; x < N - BORDER; x++) {
            int i = y * N + x; if (!has[i]) continue;
            float d = src[i];
            // Only the farther sample of a break is darkened; empty neighbours hold MAX_VALUE, so
            // edges against nothing never darken.
            if ((d - near(src, i - BORDER)) > EDGE || (d - near(src, i + BORDER)) > EDGE
                    || (d - near(src, i - BORDER * N)) > EDGE || (d - near(src, i + BORDER * N)) > EDGE) dark[i] = true;
        }
        for (int i = 0; i < dark.length; i++) if (dark[i]) { r[i] *= (1f - OUTLINE); g[i] *= (1f - OUTLINE); b[i] *= (1f - OUTLINE); }

        // Red is absorbed fastest: at 5 blocks transmittance is about 0.18 red, 0.65 green, 0.80
        // blue.
        final float WB = 0.34f, WG = 0.085f, WBl = 0.045f; // поглощение по каналам на блок толщи
        // Target colours are converted to linear so they mix with the linear shading.
        float deepR = lin(0.09f) * 0.9f, deepG = lin(0.24f) * 0.9f, deepB = lin(0.55f) * 0.9f;
        float glintR = lin(0.18f) * 0.10f, glintG = lin(0.28f) * 0.10f, glintB = lin(0.45f) * 0.10f;
        for (int i = 0; i < N * N; i++) {
            if (wdepth[i] == Float.MAX_VALUE) continue;
            // Thickness is the depth gap from surface to bed, capped at 40; with no bed it is
            // treated as 40.
            float th = has[i] ? Math.min(40f, depth[i] - wdepth[i]) : 40f;
            float tr = (float) Math.exp(-WB * th), tg = (float) Math.exp(-WG * th), tb = (float) Math.exp(-WBl * th);
            // Colour fades from the bed toward the deep colour, plus a constant glint.
            r[i] = r[i] * tr + deepR * (1 - tr) + glintR; g[i] = g[i] * tg + deepG * (1 - tg) + glintG;
            // Marks the sample covered so water over empty space reaches finish().
            b[i] = b[i] * tb + deepB * (1 - tb) + glintB; has[i] = true;
        }

    }

    /**
     * Plain read of d[i].
     */
    private float near(float[] d, int i) { return d[i]; }
    /**
     * Gamma 2.2 to linear, inverse of srgb().
     */
    private static float lin(float v) { return (float) Math.pow(v, 2.2); }

    // ── сведение: 2×2 суперсэмпла на пиксель + экспозиция + насыщенность + sRGB ─
    private int[] finish() {
        int[] out = new int[SIZE * SIZE]; boolean any = false;
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            float sumR = 0, sumG = 0, sumB = 0; int n = 0;
            for (int sy = 0; sy < 2; sy++) for (int sx = 0; sx < 2; sx++) {
                // Pixel (x, y) reads samples 2x..2x+1 and 2y..2y+1 past the border.
                int i = (y * 2 + sy + BORDER) * N + (x * 2 + sx + BORDER);
                if (!has[i]) continue;
                float cr = r[i] * EXPO, cg = g[i] * EXPO, cb = b[i] * EXPO;
                // Saturation scales each channel's distance from Rec. 709 luminance by SAT.
                float l = 0.2126f * cr + 0.7152f * cg + 0.0722f * cb;
                sumR += srgb(l + (cr - l) * SAT); sumG += srgb(l + (cg - l) * SAT); sumB += srgb(l + (cb - l) * SAT); n++;
            }
            if (n == 0) continue; any = true;
            // Coverage gives alpha: 1 to 4 samples yield 63, 127, 191, 255.
            int alpha = n * 255 / 4;
            out[y * SIZE + x] = (alpha << 24) | (to8(sumR / n) << 16) | (to8(sumG / n) << 8) | to8(sumB / n);
        }
        // null, not a blank image, when no sample was covered.
        return any ? out : null;
    }

    /**
     * Clamps to 0..1 and encodes with gamma 1/2.2.
     */
    private static float srgb(float v) { return v <= 0 ? 0 : (float) Math.pow(Math.min(1f, v), 1 / 2.2); }
    /**
     * Rounds to nearest and clamps to 0..255.
     */
    private static int to8(float v) { return Math.max(0, Math.min(255, (int) (v * 255f + 0.5f))); }

}
