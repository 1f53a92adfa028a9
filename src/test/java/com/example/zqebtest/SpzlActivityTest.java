/*
 * Tests the product list screen opened from the main menu, and the file dialogs it starts.
 * openSpzl builds the list screen from the intent the menu started while main is paused; leaveSpzl
 * destroys it and resumes main, so each visit gets a new screen. dialog and returnResult move a
 * file dialog through by hand: the intent the list screen started builds the dialog, and once the
 * dialog has finished, its result code and intent are passed back to the list screen. Files are
 * GB2312 text with CRLF line ends.
 */
package com.example.zqebtest;

import static com.example.zqebtest.ScaleStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpzlActivityTest extends ScaleAppTestBase {
    /**
     * Import files are written in this charset, and exports are read back in it.
     */
    private static final Charset GB2312 = Charset.forName("gb2312");
    private ActivityController<SpzlActivity> spzlController;
    private SpzlActivity spzl;

    private void openSpzl() {
        spzlController = openFromMenu(R.id.action_spzl, SpzlActivity.class);
        spzl = spzlController.get();
    }

    private void leaveSpzl() {
        spzlController.pause().stop().destroy();
        controller.resume();
    }

    private String name(int row) {
        ListView list = spzl.findViewById(R.id.listSpzl);
        // Each adapter row is a map whose Name entry holds the product name.
        return ((Map<?, ?>) list.getAdapter().getItem(row)).get("Name").toString();
    }

    private void typeName(int row, String name) {
        ListView list = spzl.findViewById(R.id.listSpzl);
        ((EditText) list.getChildAt(row).findViewById(R.id.etName)).setText(name);
    }

    /** Runs a file dialog that 商品资料 started and hands its result back. */
    private <T extends OpenFileDialogActivity> T dialog(int button, Class<T> screen) {
        click(spzl, button);
        // The dialog is built from the intent the button started, in the way a launch from that
        // intent would build it.
        return Robolectric.buildActivity(screen, shadowOf(spzl).getNextStartedActivity()).setup().get();
    }

    private void returnResult(Activity dialog) {
        assertTrue(dialog.isFinishing());
        // The dialog's own intent is passed as the request, together with the result code and data
        // it set before finishing.
        shadowOf(spzl).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
    }

    @Test
    public void productListIsKeptAcrossVisits() throws Exception {
        start("ACS", "--type", "ACS");
        openSpzl();
        typeName(1, "苹果");
        leaveSpzl();
        openSpzl();
        assertEquals("苹果", name(1));
        // Only row 1 was typed; row 0 coming back empty shows that names are kept row by row.
        assertEquals("", name(0));
    }

    @Test
    public void uploadReachesTheScaleAndTheMainScreenStillWorks() throws Exception {
        start("TCS", "--type", "TCS", "--load", "1.234");
        openSpzl();
        typeName(0, "苹果");
        click(spzl, R.id.ButUpload);
        assertTrue(await(() -> scale.received().contains("end")));
        assertEquals("plu", scale.received().get(1));
        // A row is sent as its number and the name in angle brackets, so the name typed at index 0
        // goes out as row 1.
        assertEquals("row 1<苹果>", scale.received().get(2));
        assertEquals(200, scale.received().stream().filter(line -> line.startsWith("row ")).count());
        leaveSpzl();
        // After leaving the list, main must still work: on TCS a tare followed by reading puts the
        // tare 1.234 in tvPrice.
        click(R.id.ButNetWeight);
        click(R.id.ButAutoRead);
        assertTrue(await(() -> scale.received().contains("tare") && text(R.id.tvPrice).equals("1.234")));
    }

    @Test
    public void importsTheFileChosenInTheOpenDialog() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "plu");
        folder.mkdirs();
        // Product 1 has a price and product 3 has none; notes.doc sits beside the .txt file so the
        // dialog's filtering can be checked.
        Files.write(new File(folder, "tcs.txt").toPath(), "1,苹果,3.50\r\n3,香蕉\r\n".getBytes(GB2312));
        new File(folder, "notes.doc").createNewFile();
        start("TCS", "--type", "TCS");
        openSpzl();
        OpenFileDialogActivity open = dialog(R.id.ButImport, OpenFileDialogActivity.class);
        ListView files = open.findViewById(R.id.FileList);
        assertEquals("plu/", files.getAdapter().getItem(0));
        // The first click opens the plu folder, which then lists one entry, so the .doc file is
        // left out; the second click picks tcs.txt.
        files.performItemClick(null, 0, 0);
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        click(open, R.id.Enter);
        returnResult(open);
        // Product numbers map to row index number - 1: product 1 fills row 0 and product 3 fills
        // row 2.
        assertEquals("苹果", name(0));
        assertEquals("香蕉", name(2));
    }

    @Test
    public void leavingTheOpenDialogWithoutChoosingKeepsTheList() throws Exception {
        start("TCS", "--type", "TCS");
        openSpzl();
        typeName(0, "苹果");
        OpenFileDialogActivity open = dialog(R.id.ButImport, OpenFileDialogActivity.class);
        // Cancel still finishes the dialog, and the list screen must leave its rows as they were.
        click(open, R.id.Cancel);
        returnResult(open);
        assertEquals("苹果", name(0));
    }

    @Test
    public void exportsToTheNameTypedInTheSaveDialog() throws Exception {
        start("ACS", "--type", "ACS");
        openSpzl();
        typeName(0, "苹果");
        SaveFileDialogActivity save = dialog(R.id.ButExport, SaveFileDialogActivity.class);
        EditText fileName = save.findViewById(R.id.editFileName);
        // For an ACS scale the save dialog suggests acs.txt.
        assertEquals("acs.txt", fileName.getText().toString());
        fileName.setText("out.txt");
        click(save, R.id.Enter);
        returnResult(save);
        File file = new File(Environment.getExternalStorageDirectory(), "out.txt");
        // Only the named row is written, as number, name and an empty price field, so the line
        // ends with a comma before CRLF.
        assertEquals("1,苹果,\r\n", new String(Files.readAllBytes(file.toPath()), GB2312));
    }
}
