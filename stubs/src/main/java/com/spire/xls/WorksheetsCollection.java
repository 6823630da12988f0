// Stand-in for Spire.XLS's worksheet collection (e-iceblue, com.spire.xls), written for this project.
package com.spire.xls;

import java.util.ArrayList;

/**
 * The sheets of a {@link Workbook}, in order; {@code get(0)} is the first sheet.
 */
public class WorksheetsCollection extends ArrayList<Worksheet> {
}
