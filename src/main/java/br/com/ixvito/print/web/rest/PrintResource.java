/*
 * Exposes two HTTP endpoints under /api/service/printer that work through the Java Print Service
 * API. The info endpoint checks that a default printer exists and returns, as JSON, the names of
 * the services PrinterJob finds. The print endpoint decodes a Base64 file and, for a PDF, renders
 * the first page to a PNG by way of a temporary file. It then sends the bytes to the default
 * printer with attributes sized for an 80 x 130 mm label. Both endpoints catch any exception and
 * answer with status 500.
 */
package br.com.ixvito.print.web.rest;

import br.com.ixvito.print.service.dto.PrintFileDTO;
import br.com.ixvito.print.web.rest.errors.PrinterNotFound;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrintQuality;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.configurationprocessor.json.JSONArray;
import org.springframework.boot.configurationprocessor.json.JSONException;
import org.springframework.boot.configurationprocessor.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/service/printer")
public class PrintResource {

    private static final Logger log = LoggerFactory.getLogger(PrintResource.class);

    /**
     * Name prefix for the temporary PNG that is written while a PDF is converted.
     */
    private static final String PDF_OUTPUT = "pdf_output";
    private static final float POINTS_PER_INCH = 72.0F;
    /**
     * 72 / 25.4 gives about 2.835 points per millimetre, so the label below is about 226.8 by
     * 368.5 points.
     */
    private static final float POINTS_PER_MM = POINTS_PER_INCH / 25.4F;
    // 80 mm x 130 mm label in points
    private static final PDRectangle CUSTOM_SIZE = new PDRectangle(80 * POINTS_PER_MM, 130 * POINTS_PER_MM);



    @GetMapping(
            path = "/info",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<String> getInfo() {
        try {
            log.info("GET print info");

            // Only the default service is checked here; with none, the exception is thrown before
            // any list is built.
            if(PrintServiceLookup.lookupDefaultPrintService() == null) {
                log.error("No printers found");
                throw new PrinterNotFound("No printers found", null, "printer_not_found", "No printers found");
            }
            JSONArray printers = new JSONArray();

            log.info("Default printer: {}", PrintServiceLookup.lookupDefaultPrintService().getName());


            log.info("Printers list");
            // Each service becomes one {"printer": name} entry, so the body reads
            // {"status":"UP","Printers":[{"printer":"..."}]}.
            for (PrintService printer : PrinterJob.lookupPrintServices()) {
                JSONObject item = new JSONObject();
                item.put("printer", printer.getName());
                printers.put(item);

                log.info("Printer: " + printer.getName());
            }

            JSONObject response = new JSONObject();
            response.put("status", "UP");
            response.put("Printers", printers);

            // Retorna a resposta com o status HTTP 200
            return ResponseEntity
                    .ok()
                    .body(response.toString());

        } catch (Exception e) {
            log.error("Erro in getInfo: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }


    @PostMapping(
            path = "/print",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<String> print(@RequestBody PrintFileDTO file) throws JSONException {
        // Declared outside the try so the finally block can delete it; it stays null for non-PDF
        // files.
        File outputfile = null;
        try {

            log.info("Init print");
            log.info("File extension: {}", file.getExtensionFile());

            // Malformed Base64 throws IllegalArgumentException, and a null field or extension
            // throws NullPointerException; both end in the 500 reply below.
            byte[] fileByte = Base64.getDecoder().decode(file.getBase64File());

            // Matching is case-insensitive, so "PDF" and "Pdf" both take the render path.
            if(file.getExtensionFile().toLowerCase().equals("pdf")) {
                // Carregar o PDF usando PDFBox
                try (PDDocument document = PDDocument.load(fileByte)) {

                    PDPage pdPage = new PDPage();
                    pdPage.setMediaBox(CUSTOM_SIZE);
                    document.addPage(pdPage);


                    // Only page index 0 is rendered, so later pages are never printed; at 300 DPI
                    // a page 226.8 points wide comes out 226.8 / 72 * 300 = 945 pixels wide.
                    PDFRenderer pdfRenderer = new PDFRenderer(document);

                    // Renderizar a imagem da primeira página do PDF
                    BufferedImage bim = pdfRenderer.renderImageWithDPI(0, 300, ImageType.RGB);
                    // Salvar a imagem em um arquivo temporário
                    outputfile = File.createTempFile(PDF_OUTPUT, ".png");
                    // Each request renders to a temp file of its own, so requests at the same time
                    // don't share it, and the finally block removes it.
                    ImageIO.write(bim, "png", outputfile);
                }


                // The PNG bytes replace the PDF bytes, which is why getDocFlavor maps "pdf" to the
                // PNG flavor.
                fileByte = Files.readAllBytes(outputfile.toPath());
            }

            // One copy at high quality, with a printable area of 80 by 130 mm from origin 0, 0,
            // the same size as CUSTOM_SIZE.
            PrintRequestAttributeSet requestAttributeSet = new HashPrintRequestAttributeSet();
            requestAttributeSet.add(new Copies(1));
            requestAttributeSet.add(PrintQuality.HIGH);
            requestAttributeSet.add(new MediaPrintableArea(0, 0, 80, 130, MediaPrintableArea.MM));




            // Obter a impressora padrão
            PrintService ps = PrintServiceLookup.lookupDefaultPrintService();

            // The default service is looked up again; with no default printer this call throws
            // NullPointerException, which is reported as status 500.
            log.info("Printer selected {}", PrintServiceLookup.lookupDefaultPrintService().getName());

            // Criar o PrintJob
            DocPrintJob job = ps.createPrintJob();

            // Criar o Doc para impressão
            Doc doc = new SimpleDoc(fileByte, getDocFlavor(file.getExtensionFile()), null);

            // An unsupported extension has already thrown from getDocFlavor while the Doc was
            // built, so it never reaches the printer; a service that rejects the flavor throws
            // PrintException here.
            job.print(doc, requestAttributeSet);

            log.info("File successfully printed.");
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            log.error("Print error: {}", e.getMessage());
            JSONObject response = new JSONObject();
            // A JSONException from put here is not caught and leaves through the throws clause,
            // after the finally block runs.
            response.put("Error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response.toString());
        } finally {
            // Limpa o arquivo temporário se ele existir
            // Only a PDF request has a render file, and each request deletes its own.
            if (outputfile != null && outputfile.exists()) {
                outputfile.delete();
            }
        }
    }

    /**
     * Compares the lower-cased extension, so "GIF" and "JPEG" match, but "jpg" throws "Format not
     * supported."; "pdf" maps to PNG because print has already rendered it as a PNG.
     */
    private DocFlavor getDocFlavor(String fileExtension) throws Exception {
        if (fileExtension.toLowerCase().equals("gif")) {
            return DocFlavor.BYTE_ARRAY.GIF;
        } else if (fileExtension.toLowerCase().equals("jpeg")) {
            return DocFlavor.BYTE_ARRAY.JPEG;
        } else if (fileExtension.toLowerCase().equals("png") || fileExtension.toLowerCase().equals("pdf")) {
            return DocFlavor.BYTE_ARRAY.PNG;
        } else {
            throw new Exception("Format not supported.");
        }
    }



}
