/*
 * Checks PdfWaterMark.addWaterMark by building small PDFs with iText, watermarking them, and
 * counting the watermark text that PdfTextExtractor reads back from each page. The number of tiles
 * per page follows from the density system property, which one test sets and the @After method
 * clears. Both the file-path and the OutputStream forms of addWaterMark are exercised, and an
 * empty source file must raise IOException.
 */
package util;

import static org.junit.Assert.assertEquals;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import webApp.App;

public class PdfWaterMarkTest {
    /**
     * Writes a temporary PDF with one "page i" paragraph per page; the test expects pdf(2) to read
     * back as two pages.
     */
    static File pdf(int pages) throws Exception {
        File f = Files.createTempFile("src", ".pdf").toFile();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(f));
        document.open();
        for (int i = 0; i < pages; i++) {
            document.newPage();
            document.add(new Paragraph("page " + i));
        }
        document.close();
        return f;
    }

    /**
     * The limit of -1 keeps trailing empty pieces, so the count is exact: "awbw" split on "w"
     * gives three pieces, which is a count of two.
     */
    static int count(String text, String word) {
        return text.split(word, -1).length - 1;
    }

    @After
    public void defaults() {
        // Clears the density property so that every other test runs at the default density.
        System.clearProperty("/文件服务/PDF文件水印/density");
    }

    @Test
    public void everyPageCarriesTheTiledWatermark() throws Exception {
        App.AppRoot = "src/main/webapp";
        File target = Files.createTempFile("target", ".pdf").toFile();
        // The text has a line break, and each of its two lines is counted separately below, so
        // every tile must carry both lines.
        PdfWaterMark.addWaterMark(pdf(2).getPath(), target.getPath(), 0, "水印text\nline2");
        PdfReader reader = new PdfReader(target.getPath());
        assertEquals(2, reader.getNumberOfPages());
        for (int page = 1; page <= 2; page++) {
            String text = PdfTextExtractor.getTextFromPage(reader, page);
            // A4 at density 4: tiles of 595/4 points, 6 rows of 4
            assertEquals(24, count(text, "水印text"));
            assertEquals(24, count(text, "line2"));
        }
        // At density 2 an A4 tile is 297.5 points wide, 842/297.5 rounds up to 3 rows, and 3 rows
        // of 2 tiles gives the 6 asserted below.
        System.setProperty("/文件服务/PDF文件水印/density", "2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWaterMark.addWaterMark(pdf(1).getPath(), out, 0, "w");
        assertEquals(6, count(PdfTextExtractor.getTextFromPage(new PdfReader(out.toByteArray()), 1), "w"));
    }

    @Test(expected = IOException.class)
    public void aSourceThatIsNotAPdfFails() throws Exception {
        // The temporary file is created empty, so it cannot be parsed as a PDF.
        PdfWaterMark.addWaterMark(Files.createTempFile("bad", ".pdf").toString(), Files.createTempFile("target", ".pdf").toString(), 0, "w");
    }
}
