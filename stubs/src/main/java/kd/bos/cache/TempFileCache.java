// Stand-in for the host platform's temporary file cache (kd.bos): files kept in the store by url; a saved file is printed (an .xls workbook as its sheets' rows).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.runner.Out;
import kd.bos.runner.Store;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String url = "tempfile/" + (Store.get().files().size() + 1) + "/" + name;
            Store.get().files().put(url, out.toByteArray());
            Out.line("tempfile " + url + ": " + (FileMagic.valueOf(out.toByteArray()) == FileMagic.OLE2
                    ? workbookText(out.toByteArray()) : new String(out.toByteArray(), StandardCharsets.UTF_8)));
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's content, or null when no file has that url. */
    public InputStream getInputStream(String url) {
        byte[] content = Store.get().files().get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }

    /** An .xls workbook as "sheet NAME | row | row | sheet NAME2 | ...", each row its cells' texts joined by tabs. */
    private static String workbookText(byte[] content) throws IOException {
        StringBuilder text = new StringBuilder();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(content))) {
            for (Sheet sheet : workbook) {
                text.append(text.length() == 0 ? "" : " | ").append("sheet ").append(sheet.getSheetName());
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    text.append(" | ");
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        Cell cell = row.getCell(c);
                        text.append(c == 0 ? "" : "\t").append(cell == null ? "" : cell.getCellType() == CellType.NUMERIC
                                ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.toString());
                    }
                }
            }
        }
        return text.toString();
    }
}
