/*
 * Holds the filters for one profile search in one of two modes chosen by advancedParams: base
 * fields (world search, distance, map span, position, paging) or advanced fields (gender, age and
 * height ranges, preference codes). The copy constructor and equals both branch on that flag, so
 * each mode copies and compares only its own subset, and a copy leaves the other mode's fields at
 * their defaults.
 */
package com.priverex.android;

public class GetProfilesParams {

	/** Base search **/
	public boolean advancedParams;
	
	public boolean global;
	public int distance;
	/** END BASE SEARCH**/
	
	/** standard general parameters **/
	public int age;
	public int lastonline;
	public float latSpan;
	public float lonSpan;
	public double lat;
	public double lon;
	
	public String targetGender;
	public int pag;
	public double hratio;
	public double vratio;
	public boolean allProfiles;
	public float scale;
	
	/** ADVANCED SEARCH **/
	public String gender;
	public int minAge;
	public int maxAge;
	public int lookingFor;
	public int feelings;
	public int noWant;
	public int maybe;
	public int minHeight;
	public int maxHeight;
	public int eyes;
	public int hair;
	public int books;
	public int food;
	public int music;
	public int film;
	public int zodiak;
	public boolean photoGallery;
	
	
	/**----------------------------------------------------------**/
	public GetProfilesParams(boolean advancedParams) {
		this.advancedParams = advancedParams;
	}
	
	/**
	 * Copies only the fields of the source's mode; for example an advanced copy keeps lat, lon,
	 * distance and targetGender but leaves pag, scale, latSpan and lonSpan at zero.
	 */
	public GetProfilesParams(GetProfilesParams gpp){
		advancedParams=gpp.advancedParams;
		if (!advancedParams){
			global=gpp.global;
			distance=gpp.distance;
			age=gpp.age;
			lastonline=gpp.lastonline;
			latSpan=gpp.latSpan;
			lonSpan=gpp.lonSpan;
			lat=gpp.lat;
			lon=gpp.lon;
			targetGender=gpp.targetGender;
			pag=gpp.pag;
			hratio=gpp.hratio;
			vratio=gpp.vratio;
			allProfiles=gpp.allProfiles;
			scale=gpp.scale;
		}
		else {
			gender=gpp.gender;
			targetGender=gpp.targetGender;
			lat=gpp.lat;
			lon=gpp.lon;
			lastonline=gpp.lastonline;
			distance=gpp.distance;
			minAge=gpp.minAge;
			maxAge=gpp.maxAge;
			lookingFor=gpp.lookingFor;
			feelings=gpp.feelings;
			noWant=gpp.noWant;
			maybe=gpp.maybe;
			minHeight=gpp.minHeight;
			maxHeight=gpp.maxHeight;
			eyes=gpp.eyes;
			hair=gpp.hair;
			books=gpp.books;
			food=gpp.food;
			music=gpp.music;
			film=gpp.film;
			zodiak=gpp.zodiak;
			photoGallery=gpp.photoGallery;
			
		}
		
		
	}
	
	/**
	 * Takes a GetProfilesParams, so it overloads Object.equals and is not reached through
	 * equals(Object). Params in different modes never match. Position matches within 0.1 degrees
	 * on each axis, so lat 45.00 against 45.05 counts as equal. targetGender must be non-null on
	 * both sides, so two searches with a null target gender are not equal.
	 */
	public boolean equals(GetProfilesParams params) { // in this method we don't consider allProfiles param
		if (advancedParams==params.advancedParams) {
			if (!advancedParams){
				if (params.global==global && params.distance==distance && params.age==age && lastonline==params.lastonline
						&& params.latSpan==latSpan && params.lonSpan==lonSpan && Math.abs(params.lat-lat)<0.1 && Math.abs(params.lon-lon)<0.1 
						&& targetGender!=null && params.targetGender!=null && targetGender.equals(params.targetGender))
					return true;
				else
					return false;
			}
			else {
				// Advanced comparison also needs both gender values non-null and equal; it ignores
				// lat and lon but compares latSpan and lonSpan, which an advanced-mode copy leaves
				// at zero.
				if (targetGender!=null && params.targetGender!=null && targetGender.equals(params.targetGender)
						&& gender!=null && params.gender!=null && gender.equals(params.gender) && params.latSpan==latSpan && params.lonSpan==lonSpan
						&& lastonline==params.lastonline && params.distance==distance && params.minAge==minAge && params.maxAge==maxAge
						&& params.lookingFor==lookingFor && params.feelings==feelings && params.noWant==noWant && params.maybe==maybe
						&& params.minHeight==minHeight && params.maxHeight==maxHeight && params.eyes==eyes && params.hair==hair
						&& params.books==books && params.food==food && params.music==music && params.film==film && params.zodiak==zodiak
						&& params.photoGallery==photoGallery	
						)
					return true;
				else
					return false;
			}
		}
		else
			return false;
	}
	
}
