/*
 * Empty abstract holder that defines no constants or members.
 */
package com.pelnevel.appanalyzer.constants;

public abstract class ReportType {
}
