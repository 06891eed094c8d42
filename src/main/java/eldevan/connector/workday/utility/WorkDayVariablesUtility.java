/*
 * Keeps mutable progress state for a multi-phase fetch of worker and organization records:
 * completion flags for each fetch and delta pass, sets of worker IDs collected so far, and paging
 * counters for walking an organization listing. Every field is public and is also reachable
 * through accessors, so callers can change state either way, and nothing here enforces an order
 * between phases or ties one flag to another. The add methods rebuild a collection if it was set
 * to null before adding. This lets a caller clear a set by nulling it and then keep adding.
 */
package eldevan.connector.workday.utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkDayVariablesUtility {

    /**
     * Each completion flag starts false, and nothing in this class sets one back. Resetting
     * between runs is left to callers or to a fresh instance.
     */
    public boolean activeWorkersFetched = false;
    public boolean futureWorkersFetched = false;
    public boolean terminatedWorkersFetched = false;
    public boolean effectiveDatedDeltaCompleted = false;
    public boolean nonEffectiveDatedDeltaCompleted = false;
    public boolean futureEffectiveDatdDeltaCompleted = false;
    public boolean futureNonEffectiveDatedDeltaCompleted = false;

    public boolean isFutureHiringWorkersFetched = false;
    public boolean isFutureTerminatingWorkersFetched = false;

    /**
     * HashSet keeps one copy of each ID no matter how often it is added. Its iteration order is
     * unspecified, so callers must not rely on insertion order.
     */
    public Set<String> activeWorkerIDs = new HashSet<>();
    public Set<String> futureWorkerIDs = new HashSet<>();
    public Set<String> convertedWorkerIDs = new HashSet<>();

    /**
     * Filled only through its add method. Unlike workerHiredInDelta, it has no setter to replace
     * the whole set.
     */
    public Set<String> terminatedWorkerIDsInDelta = new HashSet<>();
    public Set<String> workerHiredInDelta = new HashSet<>();

    public int totalOrganization = 0;
    /**
     * Starts at 0, while currentPage starts at 1, so the two counters do not share a base.
     */
    public int currentOrganizationIndex = 0;
    public int totalOrgPage = 0;
    /**
     * Default page size is 100. The setter accepts any int, including zero or negative values,
     * without checking.
     */
    public int orgPageSize = 100;
    public int currentPage = 1;
    /**
     * Starts true, unlike the completion flags, so the first check passes until a caller clears
     * it.
     */
    public boolean continueFetchOrganization = true;

    /**
     * A List rather than a Set, so duplicate names are kept and insertion order is preserved.
     */
    public List<String> organizationlist = new ArrayList<>();


    public boolean isEffectiveDeltaDone = false;
    public boolean isEffectiveHireDeltaDone = false;
    public boolean isEffectiveTerminateDeltaDone = false;

    public boolean isNonEffectiveDeltaDone = false;
    public boolean isNonEffectiveHireDeltaDone = false;
    public boolean isNonEffectiveTerminateDeltaDone = false;

    public boolean isFutureEffectiveHireDeltaDone = false;
    public boolean isFutureEffectiveTerminateDeltaDone = false;

    public boolean isFutureNonEffectiveHireDeltaDone = false;
    public boolean isFutureNonEffectiveTerminateDeltaDone = false;

    public boolean isActiveWorkersFetched() {
        return activeWorkersFetched;
    }

    public void setActiveWorkersFetched(boolean activeWorkersFetched) {
        this.activeWorkersFetched = activeWorkersFetched;
    }

    public boolean isFutureWorkersFetched() {
        return futureWorkersFetched;
    }

    public void setFutureWorkersFetched(boolean futureWorkersFetched) {
        this.futureWorkersFetched = futureWorkersFetched;
    }

    public boolean isTerminatedWorkersFetched() {
        return terminatedWorkersFetched;
    }

    public void setTerminatedWorkersFetched(boolean terminatedWorkersFetched) {
        this.terminatedWorkersFetched = terminatedWorkersFetched;
    }

    public boolean isFutureHiringWorkersFetched() {
        return isFutureHiringWorkersFetched;
    }

    public void setFutureHiringWorkersFetched(boolean isFutureHiringWorkersFetched) {
        this.isFutureHiringWorkersFetched = isFutureHiringWorkersFetched;
    }

    public boolean isFutureTerminatingWorkersFetched() {
        return isFutureTerminatingWorkersFetched;
    }

    public void setFutureTerminatingWorkersFetched(boolean isFutureTerminatingWorkersFetched) {
        this.isFutureTerminatingWorkersFetched = isFutureTerminatingWorkersFetched;
    }

    public int getTotalOrganization() {
        return totalOrganization;
    }

    public void setTotalOrganization(int totalOrganization) {
        this.totalOrganization = totalOrganization;
    }

    public int getCurrentOrganizationIndex() {
        return currentOrganizationIndex;
    }

    public void setCurrentOrganizationIndex(int currentOrganizationIndex) {
        this.currentOrganizationIndex = currentOrganizationIndex;
    }

    public int getTotalOrgPage() {
        return totalOrgPage;
    }

    public void setTotalOrgPage(int totalOrgPage) {
        this.totalOrgPage = totalOrgPage;
    }

    public int getOrgPageSize() {
        return orgPageSize;
    }

    public void setOrgPageSize(int orgPageSize) {
        this.orgPageSize = orgPageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isContinueFetchOrganization() {
        return continueFetchOrganization;
    }

    public void setContinueFetchOrganization(boolean continueFetchOrganization) {
        this.continueFetchOrganization = continueFetchOrganization;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this object's
     * state.
     */
    public List<String> getOrganizationlist() {
        return organizationlist;
    }

    /**
     * The null check is needed because the field is public and may have been set to null from
     * outside. For example, assigning null and then adding "A" leaves a new list holding just "A".
     */
    public void addOrganizationInlist(String organizationlist) {
        if (this.organizationlist == null) {
            this.organizationlist = new ArrayList<>();
        }
        this.organizationlist.add(organizationlist);
    }

    /**
     * Returns the live set, not a copy. The same holds for the other set getters below.
     */
    public Set<String> getActiveWorkerIDs() {
        return activeWorkerIDs;
    }

    /**
     * Recreates the set if it was nulled externally, so adding after a reset does not throw.
     * Adding an ID that is already present leaves the set unchanged.
     */
    public void addActiveWorkerID(String activeWorkerID) {
        if (activeWorkerIDs == null) {
            activeWorkerIDs = new HashSet<>();
        }
        activeWorkerIDs.add(activeWorkerID);
    }

    public Set<String> getFutureWorkerIDs() {
        return futureWorkerIDs;
    }

    public void addFutureWorkerID(String futureWorkerID) {
        if (futureWorkerIDs == null) {
            futureWorkerIDs = new HashSet<>();
        }
        futureWorkerIDs.add(futureWorkerID);
    }

    public Set<String> getConvertedWorkerIDs() {
        return convertedWorkerIDs;
    }

    /**
     * Follows the same null-rebuild-then-add pattern as the other add methods.
     */
    public void addConvertedWorkerID(String convertedWorkerID) {
        if (convertedWorkerIDs == null) {
            convertedWorkerIDs = new HashSet<>();
        }
        convertedWorkerIDs.add(convertedWorkerID);
    }

    public boolean isEffectiveDatedDeltaCompleted() {
        return effectiveDatedDeltaCompleted;
    }

    public void setEffectiveDatedDeltaCompleted(boolean effectiveDatedDeltaCompleted) {
        this.effectiveDatedDeltaCompleted = effectiveDatedDeltaCompleted;
    }

    public boolean isNonEffectiveDatedDeltaCompleted() {
        return nonEffectiveDatedDeltaCompleted;
    }

    public void setNonEffectiveDatedDeltaCompleted(boolean nonEffectiveDatedDeltaCompleted) {
        this.nonEffectiveDatedDeltaCompleted = nonEffectiveDatedDeltaCompleted;
    }

    public boolean isFutureEffectiveDatdDeltaCompleted() {
        return futureEffectiveDatdDeltaCompleted;
    }

    public void setFutureEffectiveDatdDeltaCompleted(boolean futureEffectiveDatdDeltaCompleted) {
        this.futureEffectiveDatdDeltaCompleted = futureEffectiveDatdDeltaCompleted;
    }

    public boolean isFutureNonEffectiveDatedDeltaCompleted() {
        return futureNonEffectiveDatedDeltaCompleted;
    }

    public void setFutureNonEffectiveDatedDeltaCompleted(boolean futureNonEffectiveDatedDeltaCompleted) {
        this.futureNonEffectiveDatedDeltaCompleted = futureNonEffectiveDatedDeltaCompleted;
    }


    /**
     * A null set is replaced by an empty HashSet before the add, so a null reset acts like
     * clearing.
     */
    public void addTerminatedWorkerIDsInDelta(String terminatedWorkerID) {
        if (terminatedWorkerIDsInDelta == null) {
            terminatedWorkerIDsInDelta = new java.util.HashSet<>();
        }
        terminatedWorkerIDsInDelta.add(terminatedWorkerID);
    }
    
    public Set<String> getTerminatedWorkerIDsInDelta() {
        return terminatedWorkerIDsInDelta;
    }

    public Set<String> getWorkerHiredInDelta() {
        return workerHiredInDelta;
    }

    /**
     * Stores the given set by reference, so later changes by the caller show up here. Null is
     * accepted, and addWorkerHiredInDelta will rebuild it on the next add.
     */
    public void setWorkerHiredInDelta(Set<String> workerHiredInDelta) {
        this.workerHiredInDelta = workerHiredInDelta;
    }

    /**
     * The parameter shadows the field, so the field must be reached through this. Dropping this
     * would make the null check and the add act on the String argument instead.
     */
    public void addWorkerHiredInDelta(String workerHiredInDelta) {
        if (this.workerHiredInDelta == null) {
            this.workerHiredInDelta = new java.util.HashSet<>();
        }
        this.workerHiredInDelta.add(workerHiredInDelta);
    }

    
}
