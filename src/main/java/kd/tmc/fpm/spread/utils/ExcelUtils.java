/*
 * Converts between zero-based column and row numbers and A1-style references. Column letters use
 * bijective base 26.
 */
package kd.tmc.fpm.spread.utils;

/**
 * Excel坐标换算：列序号与列字母、行列与"A1"式坐标。
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * 列x、行y（从0起）转坐标，例如 (0,0) 为 "A1"，(27,4) 为 "AB5"。
     */
    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        // For (27,4): n starts at 28 and gives B, then n becomes 1 and gives A, so the result is
        // AB5. A negative x gives no letters.
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.append(y + 1).toString();
    }

    /**
     * 坐标转 {列, 行}（从0起），例如 "AB5" 为 {27, 4}。
     */
    public static int[] pos2xy(String pos) {
        int i = 0;
        int x = 0;
        String p = pos.trim().toUpperCase();
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            // Letters add up in base 26 with A=1. The first non-letter starts the row number, and
            // parseInt throws if that part is empty or not numeric.
            x = x * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        return new int[]{x - 1, Integer.parseInt(p.substring(i)) - 1};
    }

    /**
     * 区域坐标：从(col,row)起，向下多 rowExtra 行、向右多 colExtra 列；小于0按0计。
     * 例如 (1,1,1,2) 为 "B2:D3"，(0,0,-1,-1) 为 "A1:A1"。
     */
    public static String converCoord(int col, int row, int rowExtra, int colExtra) {
        // The third argument extends rows and the fourth extends columns.
        return xy2Pos(col, row) + ":" + xy2Pos(col + Math.max(colExtra, 0), row + Math.max(rowExtra, 0));
    }
}
