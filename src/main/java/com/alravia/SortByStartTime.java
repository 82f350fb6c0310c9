/*
 * Orders beans by their "HH:mm" start time; both times parse onto the same base day, so "09:30"
 * sorts before "18:05". On a parse error, any value not yet parsed stays 0.
 */
package com.alravia;

import com.alravia.bean.MoJiBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

class SortByStartTime implements Comparator<MoJiBean> {
    public int compare(MoJiBean o1, MoJiBean o2) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        long mil1 = 0;
        long mil2 = 0;
		try {
			mil1 = format.parse(o1.getStart_time()).getTime();
			mil2 = format.parse(o2.getStart_time()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return Long.compare(mil1, mil2);
     }
}
