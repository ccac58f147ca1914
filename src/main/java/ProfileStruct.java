/**
 * Structure to hold the essential information about each of the 200 significant
 * profiles: ProfileType: 1 for monotone, 2 for umbrella, 3 for cyclic
 * InitialSlope; 1 for positive, 2 for negative PeakInd: Index for the peak time
 * point for umbrella and cyclic profiles, 0 otherwise. CritValue Critical value
 * for the profile below which the genes are selected InternalProfileNumber:
 * Internal number assigned to profile after doing pairwise comparison of the
 * profiles in selected profile table (stored in slots 0 to the number of
 * profiles-1. SimpleOrderStartTimePt: Start time point for simple order
 * profiles only, 0 otherwise. SimpleOrderEndTimePt: End time point for simple
 * order profiles only, 0 otherwise. UmbStartTimePt: Start time point for
 * umbrella profiles in central region. CyclicSlope: Slope of a cyclic profile
 * at the time of bootstrap applications. TimePointAtMin: Index of time point
 * where the profile achieves the minimum, used for generating peak of the
 * bootstrap samples TimePointAtMax: Index of time point where the profile
 * achieves the maximum, used for generating peak of the bootstrap samples
 * LargestUmbrellaSize: Cumulative size of monotone portions
 * of a bimodal profiles not forming a single profile. Used only for bootstrap
 * samples of these profiles for regional comparison of gene profiles.
 * For all other profiles this is 0. It preserves the gene values from
 * one monotone portion of bimodal profile to the other in such scenario.
 * InitialUmbSlope: Common to all Umbrellas, 0 otherwise.
 */
public class ProfileStruct implements Cloneable {

    public int type;
    public int initialSlope;
    public int peakIndex;
    public int internalProfileNumber;
    public int userSelectionNumber;
    public int simpleOrderStartTimePt;
    public int simpleOrderEndTimePt;
    public int umbStartTimePt;
    public int cyclicSlope;
    public int timePointAtMin;
    public int timePointAtMax;
    public int largestUmbrellaSize;
    //Initial umbrella slope for the profile
    public int initialUmbSlope;
    public double critValue;

    public ProfileStruct(int userNumber) {

        // The user number is fixed at construction. Origen_Data sets it to the table slot plus 1.
        this.userSelectionNumber = userNumber;

    }

    /**
     * Defaults to shallow cloning, so that any objects contained in this method
     * would have to be individually cloned before assigning them to the new
     * obeject.
     */
    public Object clone() throws CloneNotSupportedException {
        // All fields are primitives, so a shallow copy is fully independent of the original.
        return super.clone();
    }
}
