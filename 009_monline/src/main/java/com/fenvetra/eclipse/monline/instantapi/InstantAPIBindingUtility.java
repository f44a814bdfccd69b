/*
 * Parses expression source text and collects argument type pairs from its APIFunction calls.
 * create builds a tree with MExprParser and walks it with a visitor that ignores atoms, returns
 * true for every compound node except APIFunction ones, and returns false for those after reading
 * their first element as a list of type specs. The pairs, the id and the unchanged source text go
 * into an InstantAPIInfo. Any exception from parsing or visiting is logged, and create then
 * returns null.
 */
package com.fenvetra.eclipse.monline.instantapi;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.MExprParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class InstantAPIBindingUtility
{

	public void createJavaProject(String name)
	{
		
	}
	
	/**
	 * Id and source are fixed at construction, while types and return type can be replaced; the
	 * types list is stored as given, not copied, and holds two-string arrays.
	 */
	public static class InstantAPIInfo
	{
		private String returnType;
		private List<String[]> types;
		private String fUUID;
		private String fSource;
		
		public InstantAPIInfo(String id,String source, List<String[]> types,String returnType)
		{
			fUUID = id;
			fSource = source;
			setTypes(types);
			setReturnType(returnType);
		}
		
		public String getUUID() 
		{
			return fUUID;
		}
		
		public String getReturnType() 
		{
			return returnType;
		}

		public void setReturnType(String returnType) 
		{
			this.returnType = returnType;
		}
		
		public List<String[]> getTypes() 
		{
			return types;
		}

		public void setTypes(List<String[]> types) 
		{
			this.types = types;
		}
		
		public String getSource()
		{
			return fSource;
		}
	}
	
	
	/**
	 * 
	 * @param pathAndId A string identifying the API.
	 * @param receivedText The source text to parse.
	 * @return An object containing the source text and the argument types
	 * found in its APIFunction, or null if parsing fails.
	 */
	public static InstantAPIInfo create(String pathAndId, String receivedText)	
	{
		try
		{
			StringReader reader = new StringReader(receivedText);
			MExprParser parser = new MExprParser();
			MExpr expr = parser.generate(reader);

			final List<String[]> typeList = new ArrayList<String[]>();
			
			expr.accept(new MExprVisitor()
			{
				public void visit(MTypeset node)
				{
				}
				public void visit(MSymbol node)
				{

				}
				public void visit(MReal node)
				{
				}
				public void visit(MString node)
				{

				}
				public void visit(MInteger node)
				{

				}

				//visits MNormal
				public boolean visit(MNormal node)
				{
					// The match uses the head's printed form, so a head whose toString is exactly
					// APIFunction counts.
					if ("APIFunction".equals(node.getHead().toString()))
					{
						//The first argument to APIFunction should be the argument type definition
						MExpr argTypeSpec = node.getElem(0);
						// An atom as first argument contributes no types, but the visitor still
						// returns false.
						if(argTypeSpec instanceof MNormal)
						{
							MNormal argTypeExpression = (MNormal)argTypeSpec;
							// Each element of the first argument is one spec; only compound specs
							// with at least two parts are kept, and only their first two parts as
							// strings. For example, a spec with parts a, b, c yields {"a","b"},
							// while an atom or a one-part spec is skipped.
							for(int i = 0; i < argTypeExpression.length(); i++)
							{
								MExpr currTypeSpec = argTypeExpression.getElem(i);
								if(currTypeSpec instanceof MNormal)
								{
									MNormal currTypeSpecExpression = (MNormal)currTypeSpec;
									if(currTypeSpecExpression.length() > 1)
									{
										typeList.add(new String[]{
												currTypeSpecExpression.getElem(0).toString(),
												currTypeSpecExpression.getElem(1).toString()});
									}
									
								}
								
							}
							return false;
							
						}
						else
						{
							return false;
						}
					}
					else
					{
						System.out.println("");
						return true;
					}

				}
			});
			InstantAPIInfo retValue = new InstantAPIInfo(pathAndId,receivedText, typeList, "TODO");
			return retValue;


		}
		catch(Exception ex)
		{
			// Parser and visitor errors end here, and the caller sees only the null below.
			MEETPlugin.log(ex);
		}
		return null;
	}

}
