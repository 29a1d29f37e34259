/*
 * Builds the NTLM messages that HttpClient exchanges with a server, using jcifs. generateType1Msg
 * encodes the opening negotiation. generateType3Msg decodes the server's Base64 type 2 challenge
 * and answers it with the user's credentials. Both use the one flag set below and return Base64
 * text.
 */
package net.alrato.webcore.authentication;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * HttpClient's NTLM engine built on jcifs: the type 1 negotiation and the
 * type 3 answer to the server's type 2 challenge.
 */
public class JCIFSEngine implements NTLMEngine
{
	/**
	 * The same flags go into both the negotiation and the answer.
	 */
	private static final int FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_OEM
			| NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
			| NtlmFlags.NTLMSSP_REQUEST_TARGET
			| NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN;

	public String generateType1Msg(String pDomain, String pWorkstation) throws NTLMEngineException
	{
		Type1Message lmessage = new Type1Message(FLAGS, pDomain, pWorkstation);
		return Base64.encode(lmessage.toByteArray());
	}

	public String generateType3Msg(String pUsername, String pPassword, String pDomain, String pWorkstation, String pChallenge) throws NTLMEngineException
	{
		Type2Message lchallenge;
		try
		{
			lchallenge = new Type2Message(Base64.decode(pChallenge));
		}
		catch (IOException e)
		{
			// A challenge that jcifs cannot parse comes out as HttpClient's NTLM exception, with
			// the cause kept.
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		// jcifs takes the password, domain and user in that order, not in this method's own
		// parameter order.
		Type3Message lanswer = new Type3Message(lchallenge, pPassword, pDomain, pUsername, pWorkstation, FLAGS);
		return Base64.encode(lanswer.toByteArray());
	}
}
