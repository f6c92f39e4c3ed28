/*
 * Describes one spot filter and tests spots against it. The filterType set picks which criteria
 * apply, and each criterion has its own value field: band and mode sets, a call sign, and lists of
 * association, region and summit codes. match requires every chosen criterion to hold for a
 * SpotsFeedParser.Item. filterAction is stored and printed but match does not read it. toString
 * builds a bracketed label from the chosen criteria and caches it, and the value setters clear
 * that cache; FilterUtils loads, stores and orders these objects, using priority as the list
 * index.
 */
package ro.valnedor.sotaspotter.filters;

import android.content.Context;

import java.util.EnumSet;
import java.util.List;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.net.SpotsFeedParser;

public class Filter
{
    private static final String TAG = "Filter";

    // Database row id.
    private long id = -1;

    // Position in the filter list.
    private long priority = -1;

    // What filters to apply. Multiple filter types in a single filter bring AND logic.
    private EnumSet<FilterType> filterType = EnumSet.noneOf(Filter.FilterType.class);

    // What to do if filter matches?
    private EnumSet<FilterAction> filterAction = EnumSet.noneOf(Filter.FilterAction.class);

    // Set containing all desired bands (if applicable).
    private EnumSet<Band> bandFilterValue = EnumSet.noneOf(Band.class);

    // Set containing all desired modes (if applicable).
    private EnumSet<Mode> modeFilterValue = EnumSet.noneOf(Mode.class);

    // Call sign filter.
    private String callFilterValue = null;

    // Association filter.
    private List<String> associationFilterValue = null;

    // Region filter (the part of the summit code before "-", e.g. "SE").
    private List<String> regionFilterValue = null;

    // Summit filter (the part after the region, e.g. "005").
    private List<String> summitFilterValue = null;

    // Cache.
    private String cachedString = null;

    // Getters and setters.

    public long getId() {
        return id;
    }

    /**
     * Set from the row's _id when filters are loaded, or from the insert result in dbAdd. dbUpdate
     * and dbReorder find the database row by this value.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getPriority() {
        return priority;
    }

    /**
     * FilterUtils keeps priority equal to the filter's index in mFilters and mFilterNames, and
     * dbUpdate and dbDelete use it as that index. Unlike the value setters it leaves cachedString
     * alone, since toString does not print priority.
     */
    public void setPriority(long priority) {
        this.priority = priority;
    }

    /**
     * Each constant names one criterion checked by match and printed by toString, and toString
     * prints them in this declaration order.
     */
    public enum FilterType {
        FT_BAND,
        FT_MODE,
        FT_CALL,
        FT_ASSOCIATION,
        FT_REGION,
        FT_SUMMIT;

        /**
         * Gives the label used by toString. No declared constant reaches the throw after the
         * switch; it is there because the compiler requires every path to return or throw.
         */
        String getString() {
            switch(this) {
                case FT_BAND: return "Band";
                case FT_MODE: return "Mode";
                case FT_CALL: return "Call sign";
                case FT_ASSOCIATION: return "Association";
                case FT_REGION: return "Region";
                case FT_SUMMIT: return "Summit";
            }
            throw new AssertionError("Unknown filter type: " + this);
        }
    }

    /**
     * Returns the field itself rather than a copy. Changes made through it bypass the setter, so a
     * label already cached by toString is not rebuilt.
     */
    public EnumSet<FilterType> getFilterType() {
        return this.filterType;
    }

    /**
     * Each value setter clears cachedString so the next toString rebuilds the label from the new
     * values.
     */
    public void setFilterType(EnumSet<FilterType> filterType) {
        this.filterType = filterType;
        this.cachedString = null;
    }

    /**
     * Only stored, encoded into the database and printed; match does not consult it.
     */
    public enum FilterAction {
        FA_DROP,
        FA_ACCEPT,
        FA_ALERT;

        String getString() {
            switch(this) {
                case FA_DROP: return "Drop";
                case FA_ACCEPT: return "Accept";
                case FA_ALERT: return "Alert";
            }

            throw new AssertionError("Unknown filter action: " + this);
        }
    }

    public EnumSet<FilterAction> getFilterAction() {
        return this.filterAction;
    }

    public void setFilterAction(EnumSet<FilterAction> filterAction) {
        this.filterAction = filterAction;
        this.cachedString = null;
    }

    /**
     * Spots are mapped to these bands from their frequency in MHz through FilterUtils.getBand. A
     * frequency outside its ranges maps to no band.
     */
    public enum Band {
        B_160M,
        B_80M,
        B_60M,
        B_40M,
        B_30M,
        B_20M,
        B_17M,
        B_15M,
        B_12M,
        B_10M,
        B_6M,
        B_4M,
        B_2M,
        B_70CM,
        B_23CM;

        String getString() {
            switch(this) {
                case B_160M: return "160 m";
                case B_80M: return "80 m";
                case B_60M: return "60 m";
                case B_40M: return "40 m";
                case B_30M: return "30 m";
                case B_20M: return "20 m";
                case B_17M: return "17 m";
                case B_15M: return "15 m";
                case B_12M: return "12 m";
                case B_10M: return "10 m";
                case B_6M: return "6 m";
                case B_4M: return "4 m";
                case B_2M: return "2 m";
                case B_70CM: return "70 cm";
                case B_23CM: return "23 cm";
            }
            throw new AssertionError("Unknown band: " + this);
        }
    }

    public EnumSet<Band> getBandFilterValue() {
        return this.bandFilterValue;
    }

    public void setBandFilterValue(EnumSet<Band> bandFilter) {
        this.bandFilterValue = bandFilter;
        this.cachedString = null;
    }

    public enum Mode {
        M_AM,
        M_CW,
        M_DATA,
        M_DV,
        M_FM,
        M_SSB,
        M_OTHER;

        /**
         * These labels are for display only and are not accepted by fromString; "Data" here
         * differs from the "DATA" that fromString expects.
         */
        String getString() {
            switch (this) {
                case M_AM: return "AM";
                case M_CW: return "CW";
                case M_DATA: return "Data";
                case M_DV: return "DV";
                case M_FM: return "FM";
                case M_SSB: return "SSB";
                case M_OTHER: return "Other";
            }
            throw new AssertionError("Unknown mode: " + this);
        }

        /**
         * Accepts only uppercase names, which is why match uppercases the spot's mode first. Any
         * other text throws AssertionError, which match catches and counts as a non-match. A null
         * string makes the string switch throw NullPointerException.
         */
        static Mode fromString(String string) {
            switch (string) {
                case "AM": return Mode.M_AM;
                case "CW": return Mode.M_CW;
                case "DATA": return Mode.M_DATA;
                case "DV": return Mode.M_DV;
                case "FM": return Mode.M_FM;
                case "SSB": return Mode.M_SSB;
                case "OTHER": return Mode.M_OTHER;
                default:
                    throw new AssertionError("Unknown mode: " + string);
            }
        }
    }

    public EnumSet<Mode> getModeFilterValue() {
        return this.modeFilterValue;
    }

    public void setModeFilterValue(EnumSet<Mode> modeFilter) {
        this.modeFilterValue = modeFilter;
        this.cachedString = null;
    }

    public String getCallFilterValue() {
        return this.callFilterValue;
    }

    public void setCallFilterValue(String callFilter) {
        this.callFilterValue = callFilter;
        this.cachedString = null;
    }

    public List<String> getAssociationFilterValue() {
        return this.associationFilterValue;
    }

    public void setAssociationFilterValue(List<String> associationFilter) {
        this.associationFilterValue = associationFilter;
        this.cachedString = null;
    }

    public List<String> getRegionFilterValue() {
        return this.regionFilterValue;
    }

    public void setRegionFilterValue(List<String> regionFilter) {
        this.regionFilterValue = regionFilter;
        this.cachedString = null;
    }

    public List<String> getSummitFilterValue() {
        return this.summitFilterValue;
    }

    public void setSummitFilterValue(List<String> summitFilter) {
        this.summitFilterValue = summitFilter;
        this.cachedString = null;
    }

    /**
     * Builds the label once and reuses it until a value setter clears cachedString. Each chosen
     * criterion appears as "[Label: values] " with a trailing space. EnumSets iterate in
     * declaration order, and the lists print via List.toString. Example: types {FT_BAND,
     * FT_REGION}, bands {B_20M, B_40M} and regions [SE, DL] give "[Band: 40 m, 20 m] [Region: [SE,
     * DL]] ". With no types chosen the label is an empty string.
     */
    @Override
    public String toString() {
        boolean first = false;

        if (this.cachedString == null) {
            this.cachedString = "";

            if (this.filterType.contains(FilterType.FT_BAND)) {
                this.cachedString += "[" + FilterType.FT_BAND.getString() + ": ";
                // first suppresses the ", " before the first entry. It is set again before the
                // mode loop so that list also starts without a separator.
                first = true;
                for (Band b: this.bandFilterValue) {
                    if (!first)
                        this.cachedString += ", ";
                    this.cachedString += b.getString();
                    first = false;
                }
                this.cachedString += "] ";
            }

            if (this.filterType.contains(FilterType.FT_MODE)) {
                this.cachedString += "[" + FilterType.FT_MODE.getString() + ": ";
                first = true;
                for (Mode m: this.modeFilterValue) {
                    if (!first)
                        this.cachedString += ", ";
                    this.cachedString += m.getString();
                    first = false;
                }
                this.cachedString += "] ";
            }

            if (this.filterType.contains(FilterType.FT_CALL)) {
                this.cachedString += "[" + FilterType.FT_CALL.getString() + ": ";
                // A null call value is concatenated as the text "null".
                this.cachedString += this.callFilterValue + "] ";
            }

            if (this.filterType.contains(FilterType.FT_ASSOCIATION)) {
                this.cachedString += "[" + FilterType.FT_ASSOCIATION.getString() + ": ";
                this.cachedString += this.associationFilterValue + "] ";
            }

            if (this.filterType.contains(FilterType.FT_REGION)) {
                this.cachedString += "[" + FilterType.FT_REGION.getString() + ": ";
                this.cachedString += this.regionFilterValue + "] ";
            }

            if (this.filterType.contains(FilterType.FT_SUMMIT)) {
                this.cachedString += "[" + FilterType.FT_SUMMIT.getString() + ": ";
                this.cachedString += this.summitFilterValue + "] ";
            }
        }

        return this.cachedString;
    }

    /**
     * Returns true only if every criterion in filterType accepts the item, and true when no type
     * is chosen. The checks do not stop early: each chosen one runs and may log, and any failure
     * clears result. Parse errors and missing filter values count as a non-match instead of
     * propagating.
     */
    public boolean match(Context context, SpotsFeedParser.Item item) {
        // Default to true and remove subsequent, negative results.
        boolean result = true;

        if (this.filterType.contains(FilterType.FT_BAND)) { // Band filter
            try {
                // The frequency text is read as MHz. For example "14.062" gives B_20M. A frequency
                // in no band gives null and fails the check, and non-numeric text is logged and
                // fails.
                Band stationBand = FilterUtils.getBand(Double.parseDouble(item.frequency));
                if (!(stationBand != null &&
                      this.getBandFilterValue().contains(stationBand))) // If band does not match
                    result = false;
            } catch (NumberFormatException e) {
                Utils.LogE(context, TAG, "Number format exception: " + e.getMessage());
                result = false;
            }
        }

        if (this.filterType.contains(FilterType.FT_MODE)) { // Mode filter
            try {
                // Uppercasing lets "cw" or "Cw" reach M_CW. A mode outside the list makes
                // fromString throw AssertionError, which is caught below.
                Mode stationMode = Mode.fromString(item.mode.toUpperCase());
                if (!this.getModeFilterValue().contains(stationMode))
                    result = false;
            } catch (IllegalArgumentException e) {
                Utils.LogE(context, TAG, "Illegal argument exception: " + e.getMessage());
                result = false;
            } catch (AssertionError e) {
                Utils.LogE(context, TAG, "Assertion error: " + e.getMessage());
                result = false;
            }
        }

        if (this.filterType.contains(FilterType.FT_CALL)) {
            // The comparison ignores case. If no call value is set, equalsIgnoreCase(null) is
            // false, so this criterion never matches.
            if (!item.activatorCallsign.equalsIgnoreCase(this.getCallFilterValue())) { // Call filter
                result = false;
            }
        }

        if (this.filterType.contains(FilterType.FT_ASSOCIATION)) {
            if (this.getAssociationFilterValue() == null) {
                Utils.LogW(context, TAG, "Filtering by association, but association filter value is null");
                result = false;
            } else if (!this.getAssociationFilterValue().contains(item.associationCode)) {
                result = false;
            }
        }

        if (this.filterType.contains(FilterType.FT_REGION)) {
            if (this.getRegionFilterValue() == null) {
                Utils.LogW(context, TAG, "Filtering by region, but region filter value is null");
                result = false;
            } else {
                // The spot's summit code has no association part, so "SE-005" splits on "-" into
                // region "SE" and summit "005". A code of just "-" splits to an empty array, hence
                // the length check.
                String summitCodeParts[] = item.summitCode.split("-");
                if (summitCodeParts.length < 1 || !this.getRegionFilterValue().contains(summitCodeParts[0]))
                    result = false;
            }
        }

        if (this.filterType.contains(FilterType.FT_SUMMIT)) {
            if (this.getSummitFilterValue() == null) {
                Utils.LogW(context, TAG, "Filtering by summit, but summit filter value is null");
                result = false;
            } else {
                // For "SE-005" the summit part is "005". A code with no "-" splits into one part
                // and fails the length check, so it never matches a summit filter.
                String summitCodeParts[] = item.summitCode.split("-");
                if (summitCodeParts.length < 2 || !this.getSummitFilterValue().contains(summitCodeParts[1]))
                    result = false;
            }
        }

        return result;
    }
}
