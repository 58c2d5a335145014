/*
 * Splits a Reader's characters into tokens at delimiter characters, with nested sub-tokenizers
 * that share the same Reader. A son's end set is its father's end set plus the father's
 * delimiters; when it ends, it calls iAmFinished on the father, which skips the father's
 * delimiters. lookahead and eof are one-element arrays so every level shares them. Example: delims
 * "," and sub delims " " on "a b,c" give "a" and "b" from the son, then "c" from the father.
 */
package aist.caad;

import java.io.IOException;
import java.io.Reader;

public class ReaderTokenizer
{
	String end,delim;
	Reader ul;

	boolean ended=false;
	boolean[] eof;
	StringBuffer r=new StringBuffer();
	ReaderTokenizer father;
	char[] lookahead;
	
	ReaderTokenizer actualSon=null,son=null;
	public boolean replaceAes=false;
	
	public ReaderTokenizer(Reader underlying,String delims) throws IOException
	{
		super();
		ul=underlying;
		delim=delims;
		end="";
		lookahead=new char[1];
		eof=new boolean[1];
		readNext();
		skip();
	}

	private ReaderTokenizer(ReaderTokenizer parent,String delims) throws IOException
	{
		super();
		father=parent;
		ul=parent.ul;
		delim=delims;
		end=parent.end+parent.delim;
		lookahead=parent.lookahead;
		eof=parent.eof;
		skip();
	}

	protected void readNext() throws IOException
	{
		// When replaceAes is set, ä becomes '_' and Ä becomes '#' as characters are read.
		int c=ul.read();
		if(c==-1) eof[0]=true;
		else if(replaceAes){
			switch(c){
				case 'ä' : c='_';
					break;
				case 'Ä' : c='#';
					break;
			}
		}
		lookahead[0]=(char)c;
	}

	protected void skip() throws IOException
	{
		while(true){
			if(eof[0]) {
				ended=true;
				break;
			} else if(isEnd(lookahead[0])){ 
				ended=true;
				break;
			} else if(isDelim(lookahead[0]) && !ended) readNext();
			else break;
		}
		if(ended) finish();
	}

	public synchronized String next() throws IOException
	{
		// While a son is active, the father may not read tokens, because both read the same
		// lookahead.
		if(actualSon!=null) throw new IOException("SubTokenizer is not jet finished");
		if(ended) return null;
		r=new StringBuffer();
		while(true){
			if(eof[0]) {
				ended=true;
				break;
			} else if(isEnd(lookahead[0])){
				ended=true;
				break;
			} else if(!isDelim(lookahead[0])) {
				r.append(lookahead[0]);
				readNext();
			} else break;
		}
		skip();
		return r.toString();
	}

	public synchronized ReaderTokenizer subTokenizer(String delims) throws IOException
	{
		if(ended) return null;
		if(actualSon!=null) throw new IOException("SubTokenizer is not jet finished");
		// One son object is reused; if new delimiters are given, its own son is dropped.
		if(son==null)
			son=new ReaderTokenizer(this,delims);
		else if(!son.delim.equals(delims)){
			son.delim=delims;
			son.ended=false;
			son.son=null;
			son.skip();
		} else {
			son.ended=false;
			son.skip();
		}
		// A son that ended in its first skip has already told us so.
		if(!son.ended) actualSon=son;
		son.replaceAes=replaceAes;
		return son;
	}

	private void iAmFinished() throws IOException
	{
		actualSon=null;
		skip();
	}

	public boolean hasNext()
	{
		return !ended;
	}

	public void skipRest() throws IOException
	{
		if(ended) return ;
		if(actualSon!=null) actualSon.skipRest();
		while(true){
			if(eof[0]) {
				ended=true;
				break;
			} else if(isEnd(lookahead[0])){
				ended=true;
				break;
			} else readNext();
		}
		finish();
	}

	public char getLookaheadChar()
	{
		return lookahead[0];
	}
	
	protected void finish() throws IOException
	{
		if(father!=null) father.iAmFinished();
	}

	protected boolean isDelim(char c)
	{
		if(delim.indexOf(c)!=-1) return true;
		else return false;
	}
	
	protected boolean isEnd(char c)
	{
		if(end.indexOf(c)!=-1) return true;
		else return false;
	}

}
