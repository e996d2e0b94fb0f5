/*
 * Stamps a tiled, semi-transparent, multi-line text watermark rotated 45 degrees onto every page
 * of a PDF. The path overload opens and closes the output file and delegates to the stream
 * overload. That overload reads opacity, spacing and density from CacheConfig, then for each page
 * picks a tile size, grows the font until the widest line fills the tile, and draws the text in a
 * grid. Errors are logged and rethrown.
 */
package util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import config.CacheConfig;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import webApp.App;

public class PdfWaterMark {
  
  
  public static void addWaterMark(String srcPdfPath, String tarPdfPath, int offset, String WaterMarkContent) throws Exception {
    // The stream overload does not close os, so try-with-resources closes the file here, also
    // after a failure.
    try (OutputStream os = Files.newOutputStream(Paths.get(tarPdfPath))) {
      addWaterMark(srcPdfPath,os,offset,WaterMarkContent);
    }catch (Exception e){
      FF.log("加水印异常："+FF.exceptionMessage(e));
      throw e;
    }
  }
  
  
  
  public static void addWaterMark(String srcPdfPath, OutputStream os, int offset, String WaterMarkContent) throws Exception {
    float concentration = 0.1f;
    try {
      // Unparseable config falls back to 0.1 opacity, and parsed values are clamped into 0 to 1.
      concentration = Float.valueOf(CacheConfig.get("/文件服务/PDF文件水印/concentration", "0.1"));
      concentration = Math.min(1, Math.max(0, concentration));
    } catch (Exception e) {
      concentration = 0.1f;
    }
    int gap = CacheConfig.get("/文件服务/PDF文件水印/gap", 1);

    int density = CacheConfig.get("/文件服务/PDF文件水印/density", 4);   // 水印密度,范围1-20，越大密度越高
    density = Math.max(1, Math.min(20, density));
    FF.log("水印浓度：" + concentration);
    FF.log("水印密度：" + density);
    FF.log("水印间隔倍数：" + gap);
    PdfReader reader = null;
    try {
      reader = new PdfReader(srcPdfPath);
      PdfStamper stamper = new PdfStamper(reader, os);
      PdfGState gs = new PdfGState();

      String fontPath = App.AppRoot + "/HarmonyOS_Sans_SC_Regular.ttf";
      FF.log("水印字体路径："+fontPath);
      BaseFont font = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, false);
      gs.setFillOpacity(concentration);
      // Pages are numbered from 1, so total is one past the last page.
      int total = reader.getNumberOfPages() + 1;
      
      float waterMarkWidth = 0;
      String[] t = WaterMarkContent.split("[\\n]");
      for (int i = 1; i < total; i++) {
        PdfContentByte content = stamper.getOverContent(i);
        float width = reader.getPageSize(i).getWidth();
        float height = reader.getPageSize(i).getHeight();
        // The tile side is the shorter page side divided by density. Example: a 595 by 842 page
        // with density 4 gives 148.75, hence 6 rows (842/148.75 rounded up) and 4 columns.
        if (width < height)
          waterMarkWidth = width / density;
        else
          waterMarkWidth = height / density;
        float fontSize = 1;
        float delta = 0.05f;  // 字号变动增量
        // Pages under 100 units on a side start smaller and grow in finer steps.
        if (width < 100 || height < 100) {
          fontSize = 0.05f;
          delta = 0.01f;
        }
        while (true) {
          float tw = 0;
          for (int ti = 0; ti < t.length; ti++) {
            // Dividing by 1.414 gives the horizontal span of text drawn at 45 degrees, and
            // gap*40*delta adds a spacing margin.
            float w = (float) (font.getWidthPoint(t[ti], fontSize) / 1.414 +
                gap * 40* delta); // 计算出水印文字所需的宽度
            tw = Math.max(w, tw);
          }
          if (tw > waterMarkWidth)
            break;
          fontSize += delta;
          // Growth stops above size 100 even if the tile is not yet filled.
          if (fontSize > 100)
            break;
        }
        // Stepping back one increment keeps the last size that fit. Sizes below 0.5 are raised to
        // 0.5.
        fontSize -= delta; //  取小一点不要压边
        if (fontSize < 0.5f)
          fontSize = 0.5f;
        FF.log("水印字体大小 ："+fontSize);
        int rn = (int) Math.ceil(height / waterMarkWidth); // 应该的行数
        int cn = (int) Math.ceil(width / waterMarkWidth); // 应该的列数
        if (rn < 1)
          rn = 1;
        if (cn < 1)
          cn = 1;
        content.setGState(gs);
        content.setColorFill(BaseColor.DARK_GRAY);
        content.setFontAndSize(font, fontSize);
        FF.log("水印分"+rn+"行"+cn+"列");
        for (int row = 0; row < rn; row++) {
          for (int col = 0; col < cn; col++) {
            int x = (int) (col * waterMarkWidth + fontSize);
            // offset shifts the whole grid vertically. Each further line of text is moved right
            // and down by 1.2 font sizes projected on the 45-degree axis, so the lines stack
            // diagonally.
            int y = (int) (offset + row * waterMarkWidth + fontSize);
            for (int ti = 0; ti < t.length; ti++) {
              String info = t[ti];
              content.beginText();
              content.showTextAligned(Element.ALIGN_LEFT, info,
                  x + ti * (int) (fontSize * 1.2 / 1.414), y - ti * (int) (fontSize * 1.2 / 1.414),45);
              content.endText();
            }
          }
        }
      }
      // Closing the stamper writes the stamped PDF to os; the reader is closed in finally.
      stamper.close();
    } catch (Exception e) {
      FF.log("加水印异常："+FF.exceptionMessage(e));
      throw e;
    } finally {
      if (reader != null)
        reader.close();
    }
  }
  
  
  public static void main(String[] arg) {
    String source = "/Users/demo/Downloads/Sheet1.pdf";
    String target = "/Users/demo/Downloads/Sheet1-a.pdf";
    App.AppRoot = "/Users/demo/IdeaProjects/sample/out/artifacts/formEngine";
    try {
      addWaterMark(source,target,0,"管理员 2022-12-01\n中在要要要要要要在在在大\n在在在在在大 在在在在在在在在在在在");
    } catch (Exception ex) {
      FF.log(FF.exceptionMessage(ex));
    }
  }
  
  
  
}
