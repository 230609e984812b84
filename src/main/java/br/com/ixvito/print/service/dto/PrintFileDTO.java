/*
 * Holds a print request body: the file as Base64 text and its extension. The getters and setters
 * do no checks, so either field may stay null.
 */
package br.com.ixvito.print.service.dto;

public class PrintFileDTO {

    private String base64File;

    private String extensionFile;

    public String getBase64File() {
        return base64File;
    }

    public String getExtensionFile() {
        return extensionFile;
    }

    // Setters
    public void setBase64File(String base64File) {
        this.base64File = base64File;
    }

    public void setExtensionFile(String extensionFile) {
        this.extensionFile = extensionFile;
    }
}
