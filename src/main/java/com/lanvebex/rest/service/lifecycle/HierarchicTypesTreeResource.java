/*
 * Exposes a POST endpoint that takes a JSON body with a "types" array and returns the type
 * hierarchy below each listed type, read from the database through MQL queries. gettypeshierarchy
 * authenticates a database context and removes duplicate input types. For each type it calls
 * getTree, which walks immediate derivatives recursively and fills parallel lists;
 * gettypeshierarchy then turns each list entry into one JSON object. Types whose
 * CustomerExposition value is None, or that are deprecated or composed, are dropped along with
 * everything beneath them. The request's context is shut down before the success response is
 * built.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import matrix.util.StringList;

/**
 * Mapped under /hierarchictypestree; the database context comes from the authenticate method
 * inherited from RestService.
 */
@Path("/hierarchictypestree")
public class HierarchicTypesTreeResource extends RestService{

	// shortcuts to generate basic responses when errors occur
	private Response genError(String text) {
    	// Both helpers wrap the message in a one-field {"error": text} JSON object; this one
    	// answers with HTTP 500.
    	JsonObject errResponse = Json.createObjectBuilder()
    		    .add("error", text)
    		    .build();
    	
    	return Response.serverError().entity(errResponse.toString()).build();
	}
    
	private Response genBadRequest(String text) {
    	JsonObject errResponse = Json.createObjectBuilder()
    		    .add("error", text)
    		    .build();
    	
    	// Same body shape as genError, but with HTTP 400 for input the caller must correct.
    	return Response.status(Response.Status.BAD_REQUEST).entity(errResponse.toString()).build();
	}

	/**
	 * Two query parameters are optional: lang selects the language for localized names, and debug,
	 * when exactly "true", appends status flags to each name. A missing "types" array gives 400,
	 * and any exception gives 500 with the exception message; malformed JSON and non-string
	 * entries both count. On success the body is {"tree_of_childs": [...]}, plus a "warning" field
	 * when the input was cut short.
	 */
	@POST
    @Path("/gethierarchictypestree")
    @Produces({"application/json", "application/ds-json"})
	public Response gettypeshierarchy(@Context HttpServletRequest request, final InputStream incomingData) {
		JsonArray types = null;
		
		String lang_parameter = "lang";
		String debug_parameter = "debug";
		String lang = request.getParameter(lang_parameter);
		String debug = request.getParameter(debug_parameter);
		// The outer try closes the reader and catches readObject failures, which happen before any
		// context is opened.
		try (JsonReader jsonReader = Json.createReader(incomingData)) {
			Response response= null;
			JsonObject jsonRequest = jsonReader.readObject();
			JsonObject tree_of_childs_resp = null;
			
		    matrix.db.Context context = null;
			
		    try {
		    	
		    	// The finally block below shuts this context down on every exit from the inner
		    	// try, including the early 400 return.
		    	context = this.authenticate(request);
		    	
				types = jsonRequest.getJsonArray("types");
				if(types!=null) { //if types are defined in the input
		        	// The HashSet drops repeated names so each root is walked once; roots are
		        	// visited in set order, not input order.
		        	Set<String> typesSet = new HashSet<String>(); 
		        	JsonObjectBuilder tree_of_childs_resp_builder = Json.createObjectBuilder();
					//fill the set with unique types
					for(int i = 0;i<types.size(); i++) {
						typesSet.add(types.getString(i));
		                // The size check runs after the add, so the loop stops on the entry that
		                // pushes the set past 20 and records a warning; later entries are ignored.
		                if(typesSet.size()>20)  {// too much types
		                	tree_of_childs_resp_builder.add("warning", "number of input type is too big, input types are limited to 20");
		                	break;
						}
					}
					JsonArrayBuilder tree_arrayBuilder = Json.createArrayBuilder();
		    		//fillout set of all derivatives
		    		IPLMDictionaryPublicItf dictionaryItf = new IPLMDictionaryPublicFactory().getDictionary(); //Builds the dictionary interface
		    		
		    		String yes = "yes";
		    		Iterator typesItr = typesSet.iterator(); 
		    		String root_type_nls = "";
		    		
					while (typesItr.hasNext())  {
				        StringList relSelects = new StringList();
						List<List<String>> child_type = new ArrayList<List<String>>();
						ArrayList<String> child_type_flat = new ArrayList<String>();
						List<List<String>> childNls_type = new ArrayList<List<String>>();
						ArrayList<String> childNls_type_flat = new ArrayList<String>();
						ArrayList<String> icon =  new ArrayList<String>();
		    			//take next type from set		    		        
		    			String input_type = (String) typesItr.next();
		    			// getTree appends one entry for each accepted type in the subtree to
		    			// parallel lists. child_type_flat and childNls_type_flat hold the type and
		    			// its localized name, child_type and childNls_type hold its accepted
		    			// immediate children, and icon holds its icon name. If the root itself is
		    			// rejected, all lists stay empty and this root adds nothing to the
		    			// response.
		    			getTree(context,dictionaryItf,input_type,child_type_flat, child_type, childNls_type_flat, childNls_type, icon, lang, debug);
		
		    			ListIterator<String> childFlatlist = child_type_flat.listIterator();
		    			ListIterator<String> childNlsFlatlist = childNls_type_flat.listIterator();
		    			ListIterator<String> iconlist = icon.listIterator();

		    			IPLMDictionaryPublicClassItf IPLMDictionaryPublicClassItf = null;
		    			
		    			// The root's display name comes from the dictionary; a failed lookup is
		    			// swallowed.
		    			try {
		    				IPLMDictionaryPublicClassItf = dictionaryItf.getClass(context, input_type);	    				
		    				if(IPLMDictionaryPublicClassItf != null) {
		    					root_type_nls = IPLMDictionaryPublicClassItf.getNLSValue(context);
		    				}
		    			} catch (Exception ex) {

		    			} 
		    			
		    			// For example, root A has derivatives B and C, B is accepted with no
		    			// derivatives and C is deprecated. The flat lists become [B, A] with
		    			// children [[], [B]], so two objects are emitted, both with root_type A:
		    			// one with type B and no children, and one with type A and children [B].
		    			for (int y = 0; y < child_type.size(); y++) {

			    			JsonArrayBuilder childarray = Json.createArrayBuilder();
			    			JsonArrayBuilder childNlsarray = Json.createArrayBuilder();
			    			// childNls_type is filled in step with child_type in getTree, so index
			    			// z is valid in both.
			    			for (int z = 0; z < child_type.get(y).size(); z++) {
				    			childarray.add(child_type.get(y).get(z));
				    			childNlsarray.add(childNls_type.get(y).get(z));
			    			}
							JsonObjectBuilder tree_builder = Json.createObjectBuilder();
		    				tree_builder.add("root_type", input_type);
							
		    				if(root_type_nls!="") {
		    					tree_builder.add("root_typeNls", root_type_nls);
		    				}
		    				else {
		    					tree_builder.add("root_typeNls", input_type);
		    				}
		    				// The three iterators advance once per entry, keeping type, typeNls
		    				// and icon aligned with the y-th children list, since getTree adds one
		    				// element to each list per accepted type.
		    				if(childFlatlist.hasNext()) tree_builder.add("type", (String)childFlatlist.next());
		    				if(childNlsFlatlist.hasNext()) tree_builder.add("typeNls", (String)childNlsFlatlist.next());
		    				if(iconlist.hasNext()) tree_builder.add("icon", (String)iconlist.next());
		    				
							tree_builder.add("children",childarray);
							tree_builder.add("childrenNls",childNlsarray);
							tree_arrayBuilder.add(tree_builder);
		    			}	
		    		}
					tree_of_childs_resp_builder.add("tree_of_childs", tree_arrayBuilder);
					tree_of_childs_resp = tree_of_childs_resp_builder.build();
				}
				else {
		    		return genBadRequest("Types aren't defined in the input");
		    	}
		}
	    catch (Exception e) {
				return genError(e.getMessage().toString());
				
		} finally {
				if (context != null)
					context.shutdown();
			}

			// Reached only when types was present; every other path has already returned.
			response = Response.ok(tree_of_childs_resp.toString()).build();
	    	return response;

		} catch (Exception e) {
			return genError(e.getMessage().toString());
		}
	}
		
		/**
		 * Returns "yes" when input_type is accepted and recorded, and "no" when it is rejected. A
		 * type is accepted when its CustomerExposition value is not None and neither its
		 * deprecated nor its composed value is TRUE; a failed query leaves a value empty, which
		 * passes. The result lists are shared across the whole recursion. A type's own entry is
		 * appended only after all its derivatives, and a rejected type is not descended into.
		 */
		private String getTree(matrix.db.Context context,IPLMDictionaryPublicItf dictionaryItf,String input_type,ArrayList<String> child_type_flat, List<List<String>> child_type,ArrayList<String>  childNls_type_flat,List<List<String>>  childNls_type,ArrayList<String> iconList,String lang, String debug){
			String mql_statement_return = "";
			String mql_statement_descr = "";
			String composed_descr = "", deprecated_descr ="";
			String name_nls = "";
			String descrPattern= "composed="; 
			String yes = "yes";
			String icon_pattern = "property[IPML.IconName].value = ";
			String ce_Pattern = "property[CustomerExposition].value=";
			String ce_Status = "";
			String icon_line = "";
			 
			String dep_Pattern = "property[IPML.Deprecated].value=";
			String derivativePattern = "immediatederivative = ";
			context.getLocale();
			//get icon and derivative in one request
			try {
				// One query returns both the icon property and every immediate derivative; the
				// parsing below expects the icon line to come before the first
				// "immediatederivative = " marker.
				mql_statement_return = MqlUtil.mqlCommand(context, "print type $1 select $2 $3", input_type, "property[IPML.IconName].value", "immediatederivative");
			} catch (Exception ex) {
			}					
			
			//get CustomerExpo
			try {
				mql_statement_descr = MqlUtil.mqlCommand(context, "print type $1 select $2", input_type, "property[CustomerExposition].value");
			} catch (Exception ex) {
			}					
			// Stripping all whitespace lets the pattern match without spaces around "="; the value
			// is then everything after it to the end, so "property[CustomerExposition].value =
			// None" yields ce_Status "None".
			mql_statement_descr =  mql_statement_descr.replaceAll("\\s","");
			int ce_starting_index = 0;
			
			ce_starting_index = mql_statement_descr.indexOf(ce_Pattern, ce_starting_index);
			
			if (ce_starting_index > -1){
				int start_from = ce_starting_index +  ce_Pattern.length();
				int ends_before = mql_statement_descr.length();
				ce_Status = mql_statement_descr.substring(start_from, ends_before);
			}
			
			//Get deprecated status
			try {
				mql_statement_descr = MqlUtil.mqlCommand(context, "print type $1 select $2", input_type, "property[IPML.Deprecated].value");
			} catch (Exception ex) {
			}					
			mql_statement_descr =  mql_statement_descr.replaceAll("\\s","");
			int starting_index = 0;
			
			starting_index = mql_statement_descr.indexOf(dep_Pattern, starting_index);
			
			if (starting_index > -1){
				int start_from = starting_index +  dep_Pattern.length();
				int ends_before = mql_statement_descr.length();
				deprecated_descr = mql_statement_descr.substring(start_from, ends_before);
			}
			
			//Get composed values.
			try {
				mql_statement_descr = MqlUtil.mqlCommand(context, "print type $1 select $2", input_type, "composed");
			} catch (Exception ex) {
			}					
			mql_statement_descr =  mql_statement_descr.replaceAll("\\s","");
			starting_index = 0;
			
			starting_index = mql_statement_descr.indexOf(descrPattern, starting_index);
			
			if (starting_index > -1){
				int start_from = starting_index +  descrPattern.length();
				int ends_before = mql_statement_descr.length();
				composed_descr = mql_statement_descr.substring(start_from, ends_before);
			}
			
			// Each failed check returns "no" from its matching else branch, so nothing is recorded
			// for the type.
			if(!ce_Status.equals("None")) {
				if(!deprecated_descr.equals("TRUE")) {
					if(!composed_descr.equals("TRUE")) {
						ArrayList childlist = new ArrayList();	
						ArrayList childNlslist = new ArrayList();
						starting_index = 0;
						int ending_index = 0;
						// For example, given output "property[IPML.IconName].value = iconA
						// immediatederivative = B immediatederivative = C", icon_line is the text
						// up to the first derivative marker, trimmed to "iconA".
						starting_index = mql_statement_return.indexOf(icon_pattern, starting_index);
						if (starting_index > -1){
							ending_index = mql_statement_return.indexOf(derivativePattern);
							if(ending_index > -1) {
								icon_line = mql_statement_return.substring(starting_index + icon_pattern.length(), ending_index);
								icon_line = icon_line.trim();

								//get derivatives
								do {
									starting_index = ending_index;
									ending_index = mql_statement_return.indexOf(derivativePattern, ending_index + derivativePattern.length() );								
									
									String derivative_type;
									if(ending_index != -1) {
										derivative_type = mql_statement_return.substring(starting_index + derivativePattern.length(), ending_index);
									}
									else {
										derivative_type = mql_statement_return.substring(starting_index + derivativePattern.length(), mql_statement_return.length());
									}
									derivative_type = derivative_type.trim();
									
									//Store derivative type
									if(!derivative_type.equals("") && !derivative_type.isEmpty()) {
										//Get localization name						
										try {
											// Localized names come from the resource bundle in the
											// requested lang; a failed lookup is swallowed.
											name_nls = EnoviaResourceBundle.getTypeI18NString(context, derivative_type, lang);
										} catch (Exception ex) {
										}
									}

									// The child is recursed into before it is listed, so its own
									// entry lands in the flat lists ahead of this type's entry. It
									// joins this type's children only if the recursion accepted
									// it.
									String rec_result = this.getTree(context, dictionaryItf, derivative_type, child_type_flat, child_type, childNls_type_flat, childNls_type, iconList, lang, debug);
									
									if(rec_result == yes) {	
										childlist.add(derivative_type); // build the child list
										childNlslist.add(name_nls);
									}
								} while(ending_index > 0);
							}
							else
							{
								// An icon with no derivative markers: the icon value runs to the
								// end of the output, and the type becomes a leaf.
								icon_line = mql_statement_return.substring(starting_index + icon_pattern.length(), mql_statement_return.length());
								icon_line = icon_line.trim();
							}
						}
						else {// no icon in property, checking real derivatives
							// With no icon line, derivatives are parsed the same way from the
							// first marker, and icon_line stays empty.
							ending_index = mql_statement_return.indexOf(derivativePattern);
							if(ending_index > -1) {
								starting_index = 0;
								//get root derivatives
								do {					
									starting_index = ending_index;
									ending_index = mql_statement_return.indexOf(derivativePattern, starting_index + derivativePattern.length() );		
									
									String derivative_type;
									if(ending_index != -1) {
										derivative_type = mql_statement_return.substring(starting_index + derivativePattern.length(), ending_index);
									}
									else {
										derivative_type = mql_statement_return.substring(starting_index + derivativePattern.length(), mql_statement_return.length());
									}
									derivative_type = derivative_type.trim();
									
									//Store derivative type
									if(!derivative_type.equals("") && !derivative_type.isEmpty()) {
										//Get localization name						
										try {
											name_nls = EnoviaResourceBundle.getTypeI18NString(context, derivative_type, lang);
										} catch (Exception ex) {
										}
									}

									String rec_result = this.getTree(context, dictionaryItf, derivative_type, child_type_flat, child_type, childNls_type_flat, childNls_type, iconList, lang, debug);
									
									if(rec_result == yes) {											
										childlist.add(derivative_type); // build the child list
										childNlslist.add(name_nls);
									}
								} while(ending_index > 0);
							}
						}
						
						try {
							name_nls = EnoviaResourceBundle.getTypeI18NString(context, input_type, lang);
						} catch (Exception ex) {
						}
						
						// Each of the five lists gets exactly one element here, so index i
						// describes the same type in all of them; gettypeshierarchy depends on
						// this alignment.
						child_type_flat.add(input_type);
						// With debug on, a name such as "Part" with no flags set becomes "Part
						// (CE:, Dep.:, Comp.:)".
						if("true".equals(debug)) {
							name_nls = name_nls.concat(" (CE:").concat(ce_Status).concat(", Dep.:").concat(deprecated_descr).concat(", Comp.:").concat(composed_descr).concat(")");
						}
						childNls_type_flat.add(name_nls);
						child_type.add(childlist);
						childNls_type.add(childNlslist);
						iconList.add(icon_line);
					}
					else {//composed cannot be worked on
						return "no";					
					}
				}
				else {//deprecated cannot be worked on
					return "no"; 
				}
			}
			else {//CustomerExpo cannot be worked on
				return "no";
			}
			return yes;
		}
	}
