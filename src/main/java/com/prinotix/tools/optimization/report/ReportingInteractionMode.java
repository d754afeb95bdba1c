/*
 * Three reporting modes, visible only to code in this package.
 */
package com.prinotix.tools.optimization.report;

enum ReportingInteractionMode {
    SILENT,
    NOTIFICATION,
    TOAST
}
