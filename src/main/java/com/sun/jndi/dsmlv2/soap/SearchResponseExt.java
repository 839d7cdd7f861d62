/*
 * Wraps a SearchResponse, copying its results, references and request ID, and adds a settable
 * NamingException field that starts null.
 */
package com.sun.jndi.dsmlv2.soap;

import com.sun.jndi.dsmlv2.SearchResponse;

import javax.naming.NamingException;

class SearchResponseExt extends SearchResponse
{
  private NamingException ex;

  SearchResponseExt(SearchResponse response)
  {
    super(response.getSearchResults(), response.getSearchReferences(), response, response.getSearchResponseRequestId());
  }

  public NamingException getNamingException()
  {
    return this.ex;
  }

  public void setNamingException(NamingException ex) {
    this.ex = ex;
  }
}
