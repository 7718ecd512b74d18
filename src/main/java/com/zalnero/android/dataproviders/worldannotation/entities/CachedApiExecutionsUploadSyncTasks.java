package com.zalnero.android.dataproviders.worldannotation.entities;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.CachedApiExecutionsUploadSyncTasksDaoImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@DatabaseTable(daoClass = CachedApiExecutionsUploadSyncTasksDaoImpl.class, tableName = "CachedApiExecutionsUploadSyncTasks")
public class CachedApiExecutionsUploadSyncTasks {
	
	@DatabaseField( generatedId=true, index= true )
	public  long id; 
	public static final String UPLOAD_DATE="uploadDate";
	public static final String EXCEUTIONHASH_FIELD="executionshash";

	/**
	 * Use the method host as unix domains: 
	 * 		"api://pinworldannotation" for pinning / saving a world annotation
	 * 		"api://deleteworldannotation" for deleting / unpinning a world annotation
	 */
	@DatabaseField
	public String apiMethod;
	
	@DatabaseField
	public String operation;
	
	@DatabaseField
	public String requestbody;
	
	/**
	 * Uri variables which shall be fed in a request URI, stored as JSON. 
	 * Leave empty if you don't use them.
	 */
	@DatabaseField
	public String urlvariables;
	 
	/** 
	 * String hash code of 
	 * method+operation+requestbody(+urlvariables)
	 */
	@DatabaseField(columnName=EXCEUTIONHASH_FIELD,  index= true,  dataType=DataType.INTEGER)
	public int executionshash;
	
	@DatabaseField(columnName=UPLOAD_DATE, index= true, dataType=DataType.DATE_LONG)
	public Date uploadDate;

	
	/**
	 * @param apimethod use the method host as unix domains: 
	 * "api://pinworldannotation" for pinning / saving a world annotation. "api://deleteworldannotation" for deleting / unpinning a world annotation.
	 * @param operation the operation to execute
	 * @param requestbody a object to serve as request body.
	 * @param urlvariables a string list to serve as restful service uri variables
	 * @throws JsonProcessingException 
	 */
	public CachedApiExecutionsUploadSyncTasks(String apimethod, String operation, Object requestbody, List<String> urlvariables ) throws JsonProcessingException {
		// A null method or operation contributes the text "null" to the hash.
		String hashfoundation = apimethod+operation;
		this.apiMethod=apimethod;
			// The hash uses the serialized JSON, so equal requests only match when they serialize
			// to identical text; a null body is stored as "null".
			this.requestbody= MainApplication.objMapper.writeValueAsString(requestbody);
			hashfoundation += this.requestbody;
			// A null list adds nothing to the hash and leaves the column null; an empty list is
			// stored and hashed as "[]".
			if (urlvariables != null) 
			{
				this.urlvariables= MainApplication.objMapper.writeValueAsString(urlvariables);
				hashfoundation += this.urlvariables;
			}
		this.operation = operation;
		// String.hashCode is fixed by the Java spec, so the stored value stays valid across runs.
		this.executionshash= hashfoundation.hashCode();
		this.uploadDate = new Date();
	}
	
	/**
	 * @deprecated for internal usage only.
	 */
	@Deprecated
	public CachedApiExecutionsUploadSyncTasks(){
		
	}

	/**
	 * 
	 * @return the string hash code of 
	 * method+operation+requestbody(+urlvariables)
	 */
	public int computeExecutionHash() {
		// Must concatenate in the same order as the constructor, so a loaded row recomputes the
		// stored hash; overwrites executionshash.
		String hashfoundation = apiMethod+operation;
			hashfoundation += this.requestbody;
			if (urlvariables != null) hashfoundation += this.urlvariables;
			executionshash= hashfoundation.hashCode();
			return executionshash;
		}
	
	public List<String> extractUrlVariables() throws JsonParseException, JsonMappingException, IOException
	{
		// A null or empty column yields null rather than an empty list; "[]" yields an empty list.
		if (urlvariables!= null && urlvariables.length() > 0) 
			return Arrays.asList(MainApplication.objMapper.readValue(urlvariables, String[].class));
		else return null;
	}
	
	public <T> T extractrequest(Class<T> classe) throws JsonParseException, JsonMappingException, IOException
	{
		 return MainApplication.objMapper.readValue(requestbody, classe);
	}
	
}
