/*
 * Static helpers that turn card data into display values: they pad a month to two digits, cut a
 * year down by its first two characters, and map an OPBrand to its localized name or its logo
 * drawable. Both brand lookups resolve a resource by its name through OPUtils.getResId against the
 * given Context, so each case needs a resource with exactly that name. A null brand, or a brand
 * with no case, is logged and yields null.
 */
package com.op.android.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.op.android.utils.OPUtils;

public class OPCardUtils {

	/**
	 * Log tag; getName gives the fully qualified class name, not the simple name.
	 */
	private static final String TAG = OPCardUtils.class.getName();

	public static String getFullMonth(int month){
		String outMonth = Integer.toString(month);
		// Only values below 10 get a leading zero, so 3 becomes "03" while 11 stays "11".
		if (month < 10)
		{
			outMonth = "0"+outMonth;
		}
		return outMonth;
	}

	public static String getCuttedYear(int year){
		String outYear = Integer.toString(year);
		// Drops the first two characters of the decimal text, so 2031 becomes "31"; this gives the
		// last two digits only for four-digit years.
		return outYear.substring(2);
	}

	/**
	 * Retrieve brand name for brand enum
	 * @param brand
	 * @param ctx
	 * @return brand name
	 */
	public static String getBrandName(OPBrand brand, Context ctx){
		String res = null;
		// Checked before the switch, because switching on a null enum throws NullPointerException.
		if(null == brand){
			Log.e(TAG, "Brand is null");  
			return res;
		}

		switch (brand) {
		case AMERICAN_EXPRESS:
			// Each case looks up the string resource id by name, then reads its text for the
			// Context's current locale.
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_amer"));
			break;
		case VISA:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_visa"));
			break;
		case DINERS_CLUB:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_dinner"));
			break;
		case MASTER_CARD:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_master"));
			break;
		case JCB:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_jcb"));
			break;
		case MAESTRO:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_maestro"));
			break;
		case BCMC:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_bcmc"));
			break;
		case POSTFINANCE:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_pf"));
			break;
		case DIRECTDEBITS_DE:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_dd_de"));
			break;
		case DIRECTDEBITS_AT:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_dd_at"));
			break;
		case DIRECTDEBITS_NL:
			res = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING, "bank_name_dd_nl"));
			break;
		// Reached only by a brand constant with no case above; res stays null and the caller gets
		// null.
		default:
			Log.e(TAG, "getBrandName not correct brand " + brand);
			break;
		} 

		return res;
	}

	/**
	 * Retrieve drawable for brand
	 * @param brand
	 * @param ctx
	 * @return drawable for brand
	 */
	public static Drawable getBrandLogo(OPBrand brand, Context ctx){
		Drawable res = null;
		if(null == brand){
			Log.e(TAG, "Brand is null");  
			return res;
		}

		// Same brand-to-resource mapping as getBrandName but for drawables, so both switches need
		// a case when a brand is added.
		switch (brand) {
		case AMERICAN_EXPRESS:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "american_express_icon"));
			break;
		case VISA:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "visa_icon"));
			break;
		case DINERS_CLUB:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "diners_club_icon")); 
			break;
		case MASTER_CARD:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "master_card_icon"));
			break;
		case JCB:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "jcb_icon"));
			break;
		case MAESTRO:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "maestro_icon"));
			break;
		case BCMC:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "bcmc_icon"));
			break;
		case POSTFINANCE:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "postfinance_icon"));
			break;
		case DIRECTDEBITS_DE:
			// DIRECTDEBITS_DE and DIRECTDEBITS_AT use the same icon resource, so they look alike
			// on screen.
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "elv_icon"));
			break;
		case DIRECTDEBITS_AT:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "elv_icon"));
			break;
		case DIRECTDEBITS_NL:
			res = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "machtiging_icon"));
			break;

		default:
			Log.e(TAG, "getBrandLogo Not correct brand " + brand);
			break;
		} 

		return res;
	}
}
