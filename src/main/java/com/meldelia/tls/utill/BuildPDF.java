/*
 * Writes a PDF report with iText to a named file in the external storage root. build opens the
 * document, adds a banner image from the app assets, then five sections, each a grey one-cell
 * header followed by a content table: job data, info, details, ready data and signature. Title and
 * result values are paired by index into two-column rows. Errors are caught and printed rather
 * than thrown, and the document is closed in a finally block.
 */
package com.meldelia.tls.utill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.meldelia.tls.R;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BuildPDF {
    private Context context;
    private String pdfName;
    private String[] jobTitle;
    private String[] jobResult;
    private String[] infoTitle;
    private String[] infoResult;
    private String[] readyTitle;
    private String[] readyResult;
    private String signResult;

    private String signPictureUrl;
    private RessourceHelper rh;

    private ArrayList<String> propertiesTitleArray = new ArrayList<>();
    private ArrayList<String> propertiesResultArray = new ArrayList<>();

    public BuildPDF(
            Context context,
            String pdfname,
            String[] jobtitle,
            String[] jobresult,
            String[] infotitle,
            String[] inforesult,
            String[] readytitle,
            String[] readyresult,
            ArrayList<String> propertiesTitleArray,
            ArrayList<String> propertiesResultArray,
            String signresult,
            String signpictureurl
    ) {
        this.context = context;
        this.pdfName = pdfname;
        this.jobTitle = jobtitle;
        this.jobResult = jobresult;
        this.infoTitle = infotitle;
        this.infoResult = inforesult;
        this.readyTitle = readytitle;
        this.readyResult = readyresult;
        // The caller's lists are kept by reference, not copied, so changes made to them before
        // build appear in the PDF.
        this.propertiesTitleArray = propertiesTitleArray;
        this.propertiesResultArray = propertiesResultArray;

        this.signResult = signresult;
        this.signPictureUrl = signpictureurl;

        rh = new RessourceHelper(this.context);
    }


    public void build()
    {

        Document document = new Document();
        try {
            // The writer must be attached before open; FileOutputStream truncates any existing
            // file with the same name.
            PdfWriter.getInstance(document, new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + pdfName));
            document.open();

            Image image = null;

            try {
                InputStream ims = context.getAssets().open("tls_banner.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                ims.close();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The decoded bitmap is re-encoded as PNG bytes for iText to read; PNG is lossless
                // and ignores the quality argument.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                image = Image.getInstance(byteArray);
                // Sizes are in points and ignore aspect ratio; a default iText page is A4, 595
                // points wide with 36-point margins, leaving 523 points, so 520 just fits.
                image.scaleAbsolute(520, 50);
            } catch (IOException | BadElementException e) {
                e.printStackTrace();
            }


            document.add(image);

            document.add(categoryCell(rh.get(R.string.job_data)));
            document.add(titleResultTable(jobTitle, jobResult));

            document.add(categoryCell(rh.get(R.string.jobdetail_btn_info)));
            document.add(titleResultTable(infoTitle, infoResult));

            document.add(categoryCell(rh.get(R.string.jobdetail_btn_detail)));
            document.add(propertiesTable());

            document.add(categoryCell(rh.get(R.string.jobdetail_btn_ready)));
            document.add(titleResultTable(readyTitle, readyResult));

            document.add(categoryCell(rh.get(R.string.jobdetail_btn_signature)));
            document.add(signTable());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            // Closed whatever the adds above did, so the file is written out and released.
            if (document.isOpen()) {
                document.close();
            }
        }
    }

    /**
     * Builds a section header: a one-column table at full width holding a single grey, padded
     * cell.
     */
    private PdfPTable categoryCell(String value)
    {
        PdfPTable pTable = new PdfPTable(1);

        pTable.setWidthPercentage(100);

        PdfPCell cell = new PdfPCell(new Phrase(value));

        cell.setBackgroundColor(WebColors.getRGBColor("#eaeaea"));
        cell.setPadding(10);

        pTable.addCell(cell);

        return pTable;
    }

    private PdfPTable titleResultTable(String[] titleArray, String[] resultArray)
    {
        PdfPTable pTable = new PdfPTable(2);

        try {
            // Relative widths 1:3, so on a 523-point text width the title column gets about 131
            // points and the result column about 392. The array length must match the two columns,
            // or setWidths throws.
            pTable.setWidths(new float[]{1f, 3f});
            pTable.setWidthPercentage(100);

            // Loops over the titles only, so resultArray must be at least as long or indexing
            // throws; extra results are ignored, and an empty title array gives a table with no
            // rows.
            for(int i = 0; i < titleArray.length; i++)
            {
                PdfPCell titleCell = new PdfPCell(new Phrase(titleArray[i]));
                PdfPCell resultCell = new PdfPCell(new Phrase(resultArray[i]));

                titleCell.setPadding(10);
                resultCell.setPadding(10);

                pTable.addCell(titleCell);
                pTable.addCell(resultCell);
            }


        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return pTable;
    }

    private PdfPTable propertiesTable()
    {
        PdfPTable properties = new PdfPTable(2);

        try {
            properties.setWidths(new float[]{1f, 3f});
            properties.setWidthPercentage(100);

            for(int i = 0; i < propertiesTitleArray.size(); i++)
            {
                String name = propertiesTitleArray.get(i);
                // Same pairing rule as with the arrays: a result list shorter than the title list
                // makes get throw.
                String result = propertiesResultArray.get(i);

                PdfPCell titleCell = new PdfPCell(new Phrase(name));
                PdfPCell resultCell = new PdfPCell(new Phrase(result));

                titleCell.setPadding(10);
                resultCell.setPadding(10);

                properties.addCell(titleCell);
                properties.addCell(resultCell);
            }

        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return properties;
    }

    private PdfPTable signTable()
    {
        PdfPTable sign = new PdfPTable(2);

        // No setWidths call, so the text and image columns share the width equally.
        sign.setWidthPercentage(100);

        try {
            // The image is loaded first, so if it cannot be read the signer text is skipped too
            // and an empty table is returned.
            Image img = Image.getInstance(signPictureUrl);
            PdfPCell resultCell = new PdfPCell(new Phrase(signResult));
            // The true flag scales the image to fit the cell.
            PdfPCell imageCell = new PdfPCell(img, true);

            resultCell.setPadding(10);

            sign.addCell(resultCell);
            sign.addCell(imageCell);
        } catch (BadElementException | IOException e) {
            e.printStackTrace();
        }

        return sign;
    }
}
