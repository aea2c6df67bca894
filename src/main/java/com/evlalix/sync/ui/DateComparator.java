package com.evlalix.sync.ui;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;

/**
 * Sorts by the date string from getDate, parsed with format. DateFormat is not thread-safe, so
 * one comparator must not be shared between threads.
 */
class DateComparator implements Comparator<LocalFileItem> {
    final LocalFileList list;
    final DateFormat format;

    DateComparator(LocalFileList localfilelist, DateFormat dateformat) {
        list = localfilelist;
        format = dateformat;
    }

    // Newest first; unparsable dates compare as equal.
    @Override
    public int compare(LocalFileItem entry1, LocalFileItem entry2)
    {
        long l1, l2;
        try
        {
            // If either string fails to parse, the pair compares as equal.
            l1 = format.parse(entry1.getDate()).getTime();
            l2 = format.parse(entry2.getDate()).getTime();
            if (l1 > l2)
                return -1;
            if (l1 < l2)
                return 1;
        }
        catch(ParseException parseexception) { }
        return 0;
    }
}
