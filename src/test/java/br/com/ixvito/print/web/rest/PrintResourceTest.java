/*
 * Exercises the printer REST endpoints through MockMvc in a full Spring Boot context and confirms
 * each print by counting files in the user's PDF folder. The folder is polled because a file may
 * appear after the response has returned. Every request goes through print, which builds the JSON
 * body by hand. assertPrinted wraps a request in a before-and-after count check. Static mocks of
 * PrintServiceLookup and ImageIO change library behaviour only inside their try blocks.
 */
package br.com.ixvito.print.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Runs against the machine's default printer: the cups-pdf queue "PDF" that .ci/printer sets up,
 * which writes each job as a PDF into ~/PDF.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PrintResourceTest {

    /**
     * Resolved from user.home when the class loads; tests compare its file count rather than
     * reading file contents.
     */
    private static final File PDF_FOLDER = new File(System.getProperty("user.home"), "PDF");

    @Autowired
    private MockMvc mockMvc;

    @Test
    void infoListsTheDefaultPrinter() throws Exception {
        mockMvc.perform(get("/api/service/printer/info"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.Printers[*].printer", hasItem("PDF")));
    }

    @Test
    void infoWithoutDefaultPrinterIs500() throws Exception {
        // With no stubbing, the mocked lookup returns Mockito defaults (null), so the endpoint
        // sees no default printer until the try block closes the mock.
        try (MockedStatic<PrintServiceLookup> lookup = Mockito.mockStatic(PrintServiceLookup.class)) {
            mockMvc.perform(get("/api/service/printer/info"))
                    .andExpect(status().isInternalServerError())
                    .andExpect(content().string("No printers found"));
        }
    }

    @Test
    void printsPngAndJpegImages() throws Exception {
        for (String format : new String[] {"png", "jpeg"}) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // A blank 40x40 RGB image is enough, and the ImageIO format name also serves as the
            // request's extension.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), format, image);
            assertPrinted(image.toByteArray(), format);
        }
    }

    @Test
    void printsFirstPageOfPdf() throws Exception {
        // The extension is upper case here, so the endpoint must accept it regardless of case.
        assertPrinted(pdf(), "PDF");
        // Afterwards no pdf_output file may remain in the temp directory, so temporary files from
        // the PDF path must be removed.
        assertThat(new File(System.getProperty("java.io.tmpdir")).list((folder, name) -> name.startsWith("pdf_output"))).isEmpty();
    }

    @Test
    void printsPdfWhileAnotherPdfPrints() throws Exception {
        String pdf = Base64.getEncoder().encodeToString(pdf());
        int before = pdfCount();
        ExecutorService otherThread = Executors.newSingleThreadExecutor();
        // CALLS_REAL_METHODS keeps every other ImageIO call real; only PNG writes to a File are
        // intercepted.
        try (MockedStatic<ImageIO> imageIO = Mockito.mockStatic(ImageIO.class, Mockito.CALLS_REAL_METHODS)) {
            // A second request runs in full, on another thread, after this one has written its page.
            imageIO.when(() -> ImageIO.write(any(RenderedImage.class), eq("png"), any(File.class))).thenAnswer(write -> {
                Object written = write.callRealMethod();
                // get() blocks until the nested request finishes. Mockito static mocks apply only
                // to the thread that created them, so the nested request writes with the real
                // ImageIO and does not recurse.
                otherThread.submit(() -> print(pdf, "pdf").andExpect(status().isOk())).get();
                return written;
            });
            print(pdf, "pdf").andExpect(status().isOk());
        }
        otherThread.shutdown();
        awaitPdfCount(before + 2);
    }

    @Test
    void printErrorsAre500WithErrorMember() throws Exception {
        // AQID is valid Base64 for three bytes, so the failure comes from the bmp extension; the
        // strict JSON match allows no member besides Error.
        print("AQID", "bmp")
                .andExpect(status().isInternalServerError())
                .andExpect(content().json("{\"Error\":\"Format not supported.\"}", true));
        // The space and '!' are not Base64 characters, so decoding fails; only a non-empty Error
        // is required.
        print("not base64!", "png")
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.Error").isNotEmpty());
    }

    private ResultActions print(String base64File, String extension) throws Exception {
        // Values are inserted without JSON escaping, which works only because callers pass Base64
        // or fixed text with no quotes.
        String body = "{\"base64File\":\"" + base64File + "\",\"extensionFile\":\"" + extension + "\"}";
        return mockMvc.perform(post("/api/service/printer/print").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private void assertPrinted(byte[] file, String extension) throws Exception {
        int before = pdfCount();
        print(Base64.getEncoder().encodeToString(file), extension).andExpect(status().isOk()).andExpect(content().string(""));
        awaitPdfCount(before + 1);
    }

    private static void awaitPdfCount(int count) throws InterruptedException {
        // Polls up to 60 times at 500 ms, about 30 seconds, and stops early once the count is
        // reached. The exact-equality check then also fails on a stray extra PDF.
        for (int i = 0; i < 60 && pdfCount() < count; i++) {
            Thread.sleep(500);
        }
        assertThat(pdfCount()).as("PDFs written by cups-pdf").isEqualTo(count);
    }

    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        return pdf.toByteArray();
    }

    private static int pdfCount() {
        String[] files = PDF_FOLDER.list();
        // list returns null when the folder does not exist yet, which is counted as zero so that a
        // first print goes from 0 to 1.
        return files == null ? 0 : files.length;
    }
}
