package com.rd.recorder;

/**
 * Entry type of Recorder's rangeRecordInfos, which nothing fills yet.
 */
final class RangeRecordInfo {
}
