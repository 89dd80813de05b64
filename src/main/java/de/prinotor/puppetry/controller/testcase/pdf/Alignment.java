/*
 * Horizontal text positions passed to TableColumn when table layouts are built.
 */
package de.prinotor.puppetry.controller.testcase.pdf;

/**
 * Horizontal alignment of a text in a table cell.
 */
public enum Alignment {
	LEFT, CENTER, RIGHT
}
