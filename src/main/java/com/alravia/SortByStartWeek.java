/*
 * Orders beans by start weekday from Monday to Sunday by mapping English day names to 0 through 6
 * and comparing those numbers.
 */
package com.alravia;

import com.alravia.bean.MoJiBean;

import java.util.Comparator;

class SortByStartWeek implements Comparator<MoJiBean> {
    public int compare(MoJiBean o1, MoJiBean o2) {
        long day1 = getWeekDay(o1.getStart_week());
        long day2 = getWeekDay(o2.getStart_week());
        return Long.compare(day1, day2);
     }
    private  static int  getWeekDay(String weekStr)
    {
        int rVal = 0;

        // Matching is exact and case-sensitive; any other string maps to 0 and so sorts with
        // Monday, and a null weekStr throws NullPointerException.
        if (weekStr.equals("Monday"))
        {
            rVal = 0;
        }
        else if (weekStr.equals("Tuesday"))
        {
            rVal = 1;
        }
        else if (weekStr.equals("Wednesday"))
        {
            rVal = 2;
        }
        else if (weekStr.equals("Thursday"))
        {
            rVal = 3;
        }
        else if (weekStr.equals("Friday"))
        {
            rVal = 4;
        }
        else if (weekStr.equals("Saturday"))
        {
            rVal = 5;
        }
        else if (weekStr.equals("Sunday"))
        {
            rVal = 6;
        }

        return rVal;
    }
}
