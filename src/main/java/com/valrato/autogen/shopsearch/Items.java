/*
 * Models one shop listing as a mutable bean made of scalar details, nested Brand, Closure, Fabric
 * and Size objects, and arrays of Accents, Measurements and Styles. Setters store values as
 * passed, with no copying or checks, and getters return those same references. Only isClothing and
 * hasMeaningfulSizeData compute anything, both from category, so category must be set before
 * either is called. README.testAssumptions compares the count of this class's declared methods
 * with a fixed number, so adding or removing any method here changes what that check sees.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;

public class Items implements Serializable {
	private Accents[] accents;
	private String acquisitionSource;
	private Brand brand;
	private String category;
	private Closure closure;
	private String[] conditionNotes;
	private String evaluationOutcome;
	private Fabric fabric;
	/**
	 * This is a boxed Long, so an absent sort index stays null rather than zero. Unboxing it while
	 * null throws NullPointerException.
	 */
	private Long fuzzyNewlyListedSortIx;
	private String genericName;
	/**
	 * msrp, estimatedMSRP and price are boxed Integers, so each may be null and callers must check
	 * before doing arithmetic. This class fixes no unit for them.
	 */
	private Integer msrp;
	private Integer estimatedMSRP;
	private String id;
	private String listingStatus;
	private Measurements[] measurements;
	private String name;
	private String[] photoSetAngles;
	private String photoSetID;
	private String photoURLRoot;
	private Integer price;
	private String rejectionReason;
	private String sellOrderItemName;
	private Size size;
	private Styles[] styles;
	private String washing;
	private Integer photoHighestRes;
	private String photoDetailSuffix;
	/**
	 * Unlike the neighbouring Boolean fields, this is a primitive, so it defaults to false and can
	 * never be null.
	 */
	private boolean photoHasCartThumbs;
	/**
	 * isNWT and isShopVisible are Boolean objects with three states: true, false, or null when
	 * unset. Testing one directly in an if statement unboxes it and throws when it is null.
	 */
	private Boolean isNWT;
	private Boolean isShopVisible;
	private String itemURL;
	private String singularCategory;
	/**
	 * The value is kept as raw text, and nothing in this class parses it as a date.
	 */
	private String movedToClearanceDt;

	/*
	 * getters / setters
	 */

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Returns true for any category other than the exact, case-sensitive strings handbags and
	 * shoes. For example, dresses gives true, shoes gives false, and Handbags with a capital gives
	 * true. A null category throws NullPointerException from equals.
	 */
	public boolean isClothing(){
		return !this.category.equals("handbags") && !this.category.equals("shoes");
	}

	/**
	 * Excludes only handbags, so shoes counts as having size data even though isClothing says
	 * shoes are not clothing. Like isClothing, it needs a non-null category.
	 */
	public boolean hasMeaningfulSizeData(){
		return !this.category.equals("handbags");
	}

	public Closure getClosure() {
		return closure;
	}

	public void setClosure(Closure closure) {
		this.closure = closure;
	}

	public String[] getConditionNotes() {
		return conditionNotes;
	}

	public void setConditionNotes(String[] conditionNotes) {
		this.conditionNotes = conditionNotes;
	}

	public String getEvaluationOutcome() {
		return evaluationOutcome;
	}

	public void setEvaluationOutcome(String evaluationOutcome) {
		this.evaluationOutcome = evaluationOutcome;
	}

	public Fabric getFabric() {
		return fabric;
	}

	public void setFabric(Fabric fabric) {
		this.fabric = fabric;
	}

	public String getGenericName() {
		return genericName;
	}

	public void setGenericName(String genericName) {
		this.genericName = genericName;
	}

	public Long getFuzzyNewlyListedSortIx() {
		return fuzzyNewlyListedSortIx;
	}

	public void setFuzzyNewlyListedSortIx(Long fuzzyNewlyListedSortIx) {
		this.fuzzyNewlyListedSortIx = fuzzyNewlyListedSortIx;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getListingStatus() {
		return listingStatus;
	}

	public void setListingStatus(String listingStatus) {
		this.listingStatus = listingStatus;
	}

	/**
	 * Returns the stored array itself, so edits to its elements change this item. The same holds
	 * for every array getter in this class.
	 */
	public Measurements[] getMeasurements() {
		return measurements;
	}

	public void setMeasurements(Measurements[] measurements) {
		this.measurements = measurements;
	}

	public Integer getMsrp() {
		return msrp;
	}

	public void setMsrp(Integer msrp) {
		this.msrp = msrp;
	}

	public Integer getEstimatedMSRP() {
		return estimatedMSRP;
	}

	public void setEstimatedMSRP(Integer estimatedMSRP) {
		this.estimatedMSRP = estimatedMSRP;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The photo fields are held independently, and this class does not combine them into any URL.
	 */
	public String[] getPhotoSetAngles() {
		return photoSetAngles;
	}

	public void setPhotoSetAngles(String[] photoSetAngles) {
		this.photoSetAngles = photoSetAngles;
	}

	public String getPhotoSetID() {
		return photoSetID;
	}

	public void setPhotoSetID(String photoSetID) {
		this.photoSetID = photoSetID;
	}

	public String getPhotoURLRoot() {
		return photoURLRoot;
	}

	public void setPhotoURLRoot(String photoURLRoot) {
		this.photoURLRoot = photoURLRoot;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

	public void setRejectionReason(String rejectionReason) {
		this.rejectionReason = rejectionReason;
	}

	public String getSellOrderItemName() {
		return sellOrderItemName;
	}

	public void setSellOrderItemName(String sellOrderItemName) {
		this.sellOrderItemName = sellOrderItemName;
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public Styles[] getStyles() {
		return styles;
	}

	public void setStyles(Styles[] styles) {
		this.styles = styles;
	}

	public String getWashing() {
		return washing;
	}

	public void setWashing(String washing) {
		this.washing = washing;
	}

	public String getPhotoDetailSuffix() {
		return photoDetailSuffix;
	}

	public void setPhotoDetailSuffix(String photoDetailSuffix) {
		this.photoDetailSuffix = photoDetailSuffix;
	}

	public Integer getPhotoHighestRes() {
		return photoHighestRes;
	}

	public void setPhotoHighestRes(Integer photoHighestRes) {
		this.photoHighestRes = photoHighestRes;
	}

	public boolean getPhotoHasCartThumbs() {
		return photoHasCartThumbs;
	}

	public void setPhotoHasCartThumbs(boolean photoHasCartThumbs) {
		this.photoHasCartThumbs = photoHasCartThumbs;
	}

	public Boolean getIsNWT() {
		return this.isNWT;
	}

	public void setIsNWT(Boolean isNWT) {
		this.isNWT = isNWT;
	}

	public Boolean getIsShopVisible() {
		return isShopVisible;
	}

	public void setIsShopVisible(Boolean isShopVisible) {
		this.isShopVisible = isShopVisible;
	}

	public String getItemURL() {
		return itemURL;
	}

	public void setItemURL(String itemURL) {
		this.itemURL = itemURL;
	}

	public String getSingularCategory() {
		return singularCategory;
	}

	public void setSingularCategory(String singularCategory) {
		this.singularCategory = singularCategory;
	}

	public Accents[] getAccents() {
		return accents;
	}

	public void setAccents(Accents[] accents) {
		this.accents = accents;
	}

	public String getAcquisitionSource() {
		return acquisitionSource;
	}

	public void setAcquisitionSource(String acquisitionSource) {
		this.acquisitionSource = acquisitionSource;
	}

	public String getMovedToClearanceDt() {
		return movedToClearanceDt;
	}

	public void setMovedToClearanceDt(String movedToClearanceDt) {
		this.movedToClearanceDt = movedToClearanceDt;
	}

	
}
