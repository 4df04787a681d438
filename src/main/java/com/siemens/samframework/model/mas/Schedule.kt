/*
 * Represents a serializable schedule and decides whether a moment falls inside its allowed
 * weekdays, its validity window and its daily time window. isCurrentlyActive passes the current
 * time to isActiveAtDate, which applies these checks in turn and rejects at the first failure.
 * equals and hashCode cover all six fields.
 */
package com.siemens.samframework.model.mas

import com.siemens.samframework.model.DateSerializer
import java.util.Calendar
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    var startTime: String?,
    var endTime: String?,
    var daysOfWeek: List<DayOfWeek>,

    @Serializable(with = DateSerializer::class)
    var validFromUtc: Date,

    @Serializable(with = DateSerializer::class)
    var validToUtc: Date,

    var endTimeOnNextDay: Boolean?
) {
    override fun equals(other: Any?): Boolean {
        if (other !is Schedule)
            return false

        return other.startTime == startTime &&
                other.endTime == endTime &&
                other.daysOfWeek == daysOfWeek &&
                other.validFromUtc == validFromUtc &&
                other.validToUtc == validToUtc &&
                other.endTimeOnNextDay == endTimeOnNextDay
    }

    override fun hashCode(): Int {
        var result = startTime?.hashCode() ?: 0
        result = 31 * result + (endTime?.hashCode() ?: 0)
        result = 31 * result + daysOfWeek.hashCode()
        result = 31 * result + validFromUtc.hashCode()
        result = 31 * result + validToUtc.hashCode()
        result = 31 * result + (endTimeOnNextDay?.hashCode() ?: 0)
        return result
    }

    fun isCurrentlyActive(): Boolean {
        return isActiveAtDate(Date())
    }


    fun isActiveAtDate( date:Date ):Boolean {
        /* get the date's day of week with Calendar() */
        val calDay = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK)
        // Calendar numbers days from 1 (Sunday) to 7 (Saturday), so this gives 0 to 6; for
        // example, Monday 2 becomes 1.
        val currentDay = calDay - 1

        /* is current day inclued in allowed Datetime ranges */
        if (!daysOfWeek.contains(DayOfWeek.from(currentDay)))
            return false

        /* is current date inclued in allowed Datetime ranges */
        if ( !(date.after(validFromUtc) &&  date.before(validToUtc) ) )
            // Both bounds are exclusive, so a date exactly equal to validFromUtc or validToUtc
            // counts as outside.
            return false

        /* is current time inclued in allowed Datetime ranges */
        val start = startTime?.split(":")
        val end = endTime?.split(":");

        // Each time must split into exactly three parts, such as "08:30:00"; a null value or
        // "08:30" fails here. A non-numeric part makes toInt throw below.
        if (start?.size != 3 || end?.size != 3)
            return false

        val startHour = start[0].toInt()
        val startMinute = start[1].toInt()
        val startSecond = start[2].toInt()
        val endHour = end[0].toInt()
        val endMinute = end[1].toInt()
        val endSecond = end[2].toInt()

        // The window is placed on the calendar day of date, in the default time zone, and keeps
        // its milliseconds.
        val startCal = Calendar.getInstance().apply { time = date }
        startCal[Calendar.HOUR_OF_DAY] = startHour
        startCal[Calendar.MINUTE] = startMinute
        startCal[Calendar.SECOND] = startSecond

        val endCal = Calendar.getInstance().apply { time = date }
        endCal[Calendar.HOUR_OF_DAY] = endHour
        endCal[Calendar.MINUTE] = endMinute
        endCal[Calendar.SECOND] = endSecond

        // For example, with a window from 22:00:00 to 06:00:00 the start is later than the end, so
        // the end moves to the next day.
        val crossesMidnight = endTimeOnNextDay == true || startCal > endCal
        if (crossesMidnight) {
            endCal.add(Calendar.DAY_OF_YEAR, 1)
        }

        val isInRangeTest1 = date.after(startCal.time) && date.before(endCal.time)

        if ( isInRangeTest1 )
            return true

        if (crossesMidnight) {
            // Example: with a window from 22:00 to 06:00 and a date of 02:00 on day D, the first
            // test fails. Adding one day gives 02:00 on D+1, which is inside the range from 22:00
            // on D to 06:00 on D+1.
            val tomorrow = Date(date.time + 86400000)
            val isInRangeTest2 = tomorrow.after(startCal.time) && tomorrow.before(endCal.time)
            if (isInRangeTest2)
                return true
        }
        return false
    }
}
