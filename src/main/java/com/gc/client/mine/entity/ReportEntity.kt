/*
 * Declares a report type with no fields or behaviour.
 */
package com.gc.client.mine.entity

class ReportEntity
