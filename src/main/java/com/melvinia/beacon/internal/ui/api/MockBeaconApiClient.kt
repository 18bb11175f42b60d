/*
 * Stands in for the Beacon UI backend by answering every BeaconUiApi call with canned data and no
 * network access. Each call that returns data parses a fixed JSON string from the companion object
 * through the shared Moshi instance into the interface's model types. Most suspending calls also
 * wait through simulateNetworkDelay to mimic latency. Calls that write data (upload, start
 * conversation, reply, subscribe, push token) ignore their arguments and return constants or
 * nothing. Nothing is stored between calls, so ids, pages and queries never change a result. A
 * fixture that parses to null surfaces as an exception through the !! operators.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.action.model.AttachmentFile
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.delay

/**
 * Holds no mutable state beyond the Moshi instance, so repeated or concurrent calls return equal
 * results. A fixture that no longer matches a model's constructor makes only that endpoint fail,
 * at the moment it is called.
 */
internal class MockBeaconApiClient : BeaconUiApi {

  /**
   * Built with only the Kotlin reflective adapter, so each fixture must parse into the models'
   * constructors; Moshi ignores JSON keys that have no matching property.
   */
  private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

  /**
   * The fixtures are raw strings, so quotes and line breaks need no escaping. The indentation and
   * blank lines inside them are only whitespace around JSON tokens and do not affect parsing.
   */
  companion object {

    // Parsed into TokenApi by getSessionToken, which reads only the token property and hands it
    // back as an opaque string.
    private val tokenJson = """
        {
            "token":"eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIyNlFwdGZNTVM4dHVrNnVPRTBocnpjZnRoYmNJRWpPODNBdTBnUFp0RzdDbHJJeE41eGFvZjFKdllnMjJSV2tldzRTcE1qSFJRRzkyV0JJQ2xGcEFwS2JSeTYvamsxcUNBMFVOelI5UnU2N2N1Lzk2QThlWllna2xHbTl3VjVHejRUcUFXUFZlWUM5cUdZY3VtNEJuUkZGNnFvQUZHRXlwOUJDMXVjV3FoZHhNT0tEZ3AzS0RKRUkzQXpKUmlreENEdzhQZHZDK0ZyK055UzRhK0VYSVBaM1NtRURtY3BReUY4bjBPRHZ3N1Vhekl5UGdmU2srNVRuSUJPNVFwYUZSOUMwN3JEakFiNmE2VXg5RERPS0tYTXdVSXlLdGhkRXpCUUZicEFiUE1kNVJ3MUhqWmxSc0VFRkx3NXdzckJTMlVaK2pNeWxSSzRGNGVxaEN5UHJRYXI3RzdkYTM0RmREeFdNVkJjQ1gxZ09razNIYm15NUpGR3hmS3h0ZVVndjNYK1NrZ3ZLR1ZFY2pKejJVKzNJdEtwODM4eXpjU09aQUZJQnY0a25jekxOM3JwazlOL0dHMktsTmlWT016RjJod0F0QkRMNndNVEQzcXlvUm9hT3NNeHpJUFlzOGw0MFZTOVp5U29PYzBJVEhzd0F1ZVN2TjFBQVk3NmkyNUd1ckNQZzJINjE1UDJyc2hFT2I0NmphaDdSTWF4eWNldlNmVy9ObHB4VmwyemlReXBWeVdId1hQSXpxdG1NZjl4SUptMkpVVzhJdUZvYUVJVVAyc3RTTEpGUFA5S0hzVGxobWI4dlFCV1FGcU1wcnBPSE5FUytNSUVzNlhHc3U5MHZhamozdU02L3l2dG9sUit1Nkx1LzJraWRQV2VEckR5bDQzMkVWZkVnUkpFNFFweDI0VjFycU44ZWR0YUVKK2hVTXhUMzlQZVkzMERGSU1RdXU0Kytjd3p1eTZuZXl4WGRFdVZWay8wQTBqalBCUW5lVlNnRks6Vm9KbE1RL3Rla0Jna1dOYyIsImlzcyI6ImJlYWNvbi1hcGkiLCJleHAiOjE1NTY3MTgxMDAsImlhdCI6MTU1NjcxNDUwMCwianRpIjoiOWU0MzczNmUtNjliNi00MWNkLWJiYTctN2U2MWUwZDcyMDc2In0.kJ1C4kE9EJfc6NCOIMgOSlkUj1Fn9V9-G5qBT_PA7uw"
        }
        """

    // Nested objects here map onto BeaconConfig's nested property types. With the reflective
    // adapter, a non-null model property that has no default and no key here makes parsing throw
    // instead of yielding a partial config.
    private val beaconConfigJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true,
                    "showGetInTouch":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

    // getArticle returns this same article for every id, including ids taken from the suggestion
    // or search fixtures. The text value is HTML markup kept as a plain string, and the related
    // array supplies the two linked entries.
    private val articleJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.deskly.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Deskly",
                        "url":"http://docs.deskly.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.deskly.example/article/229-multiple-docs-sites"
            }
        """

    // Mixes two item shapes: three entries typed "article" whose suggestion carries id, name and
    // url, followed by two typed "link" whose suggestion carries url and text. The type field is
    // the only key that tells them apart.
    private val suggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.sample-company.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.sample-company.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.sample-company.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://deskly.example","text":"Deskly"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

    // paging claims page 1 of 4 with 75 results, yet only two items are present. searchArticles
    // ignores page, so a caller that keeps paging while page < pages receives these same two items
    // on every request.
    private val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Deskly conversations via your email client...",
                 "url":"http://docs.deskly.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Deskly",
                 "preview":"A mailbox in Deskly is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.deskly.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

    // Holds two items under a paging block that reports 75 conversations over 4 pages.
    // getConversations ignores its page argument, so each page request returns these two again.
    private val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Jamie Doe",
                        "initials": "JD",
                        "image": "https://s3.amazonaws.com/dev.deskly.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Sam Rivers",
                        "initials": "SR",
                        "image": "https://s3.amazonaws.com/dev.deskly.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Sam Rivers",
                      "initials":"SR",
                      "image":"https://cdn.deskly.example/users/120359.49685.png"
                    },
                    {
                      "name":"Lee Carter",
                      "initials":"LC",
                      "image":"https://cdn.deskly.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Jamie Doe",
                        "initials": "JD",
                        "image": "https://s3.amazonaws.com/dev.deskly.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Sam Rivers",
                        "initials": "SR",
                        "image": "https://s3.amazonaws.com/dev.deskly.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Sam Rivers",
                      "initials":"SR",
                      "image":"https://cdn.deskly.example/users/120359.49685.png"
                    },
                    {
                      "name":"Lee Carter",
                      "initials":"LC",
                      "image":"https://cdn.deskly.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

    // The three threads are ordered newest first by createdAt. paging reports page 3 of 4 with
    // pageSize 10 and count 32 whatever page was requested. These timestamps include milliseconds,
    // while the other fixtures give whole seconds.
    private val threadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Taylor",
                    "initials": "T",
                    "image": "https://cdn.deskly.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Taylor",
                    "initials": "T",
                    "image": "https://cdn.deskly.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Taylor",
                    "initials": "T",
                    "image": "https://cdn.deskly.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

    // The threads object has the same items-plus-paging shape as the threads list response, nested
    // inside the conversation. Each thread carries one uploadAttachmentStates entry, and both
    // entries use attachment id 1.
    private val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Sam Rivers",
              "initials":"SR",
              "image":"https://static.deskly.example/users/1.1.jpg"
            },
            {
              "name":"Lee Carter",
              "initials":"LC",
              "image":"https://static.deskly.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Sam Rivers",
                      "initials": "SR",
                      "image": "https://s3.amazonaws.com/dev.deskly.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Robin Hale",
                      "initials": "RH",
                      "image": "https://cdn.deskly.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

    // Five agents, each with name, initials and image. getAgents unwraps them from items into a
    // plain list.
    private val agentsJson = """
        {
            "items": [
                {
                    "name": "Morgan Reed",
                    "initials": "MR",
                    "image": "https://s3.amazonaws.com/dev.deskly.example/users/4338.494.jpg"
                },
                {
                    "name": "Drew Fields",
                    "initials": "DF",
                    "image": "https://s3.amazonaws.com/dev.deskly.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://s3.amazonaws.com/dev.deskly.example/users/4351.538.jpg"
                },
                {
                    "name": "Riley Stone",
                    "initials": "RS",
                    "image": "https://avatars.example/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Jordan Pike",
                    "initials": "JP",
                    "image": "https://s3.amazonaws.com/dev.deskly.example/users/4351.538.jpg"
                }
            ]
        }
        """

    // One optional single-line field with no options and one required dropdown with two options.
    // Option ids are numbered apart from field ids: option 5 belongs to field 2 and is unrelated
    // to field 5.
    private val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

    // The count of 75 equals the paging count in the conversations fixture, so a badge built from
    // this call agrees with the list's paging totals.
    private val conversationsCountJson = """
            {
                "count" : 75
            }
            """
  }

  /**
   * Parses before waiting, so a fixture that no longer matches the model throws at once rather
   * than after the delay. The !! turns a null result, which Moshi returns only for a JSON null
   * literal, into a NullPointerException.
   */
  override suspend fun getConversations(page: Int): BeaconConversationsApi {
    val api = moshi.adapter(BeaconConversationsApi::class.java)
        .fromJson(conversationsJson)

    simulateNetworkDelay()

    return api!!
  }

  /**
   * Returns the same id for every file without reading it. Passing that id to startConversation or
   * sendReply has no effect, since both ignore it.
   */
  override suspend fun uploadAttachment(attachmentFile: AttachmentFile): String {
    simulateNetworkDelay()

    return "MOCK_ATTACHMENT_ID"
  }

  /**
   * Ignores all four inputs and returns one fixed id every time. Several conversations started in
   * a row cannot be told apart by their ids, and none of them appears in the getConversations
   * fixture.
   */
  override suspend fun startConversation(
    formValues: FormFieldValues,
    customFieldValues: List<BeaconCustomFieldValue>,
    events: List<TimelineEvent>,
    extras: Map<String, String>
  ): String {
    simulateNetworkDelay()

    return "MOCK_CONVO_ID"
  }

  /**
   * Reports UPDATED for every user, so the branches that handle any other BeaconCustomerStatus
   * value are never reached through this client.
   */
  override suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus {
    simulateNetworkDelay()

    return BeaconCustomerStatus.UPDATED
  }

  /**
   * query may be null or empty and page may be any number; neither is read, so every search
   * returns the two-item fixture.
   */
  override suspend fun searchArticles(query: String?, page: Int): BeaconArticleSearchApi {
    val api = moshi.adapter(BeaconArticleSearchApi::class.java)
        .fromJson(articleSearchJson)

    simulateNetworkDelay()

    return api!!
  }

  /**
   * Sends nothing and stores nothing after the delay. getConversationThreads will therefore not
   * include the reply in later calls.
   */
  override suspend fun sendReply(conversationId: String, text: String, attachmentIds: List<String>) {
    simulateNetworkDelay()
  }

  /**
   * articleId is unused, so every article the UI opens shows the same fixture content.
   */
  override suspend fun getArticle(articleId: String): BeaconArticle {
    val api = moshi.adapter(BeaconArticle::class.java)
        .fromJson(articleJson)

    simulateNetworkDelay()

    return api!!
  }

  /**
   * The safe call followed by !! throws a NullPointerException either when the fixture parses to
   * null or when its items property is null. Otherwise the list comes back in fixture order: three
   * articles, then two links.
   */
  override suspend fun getArticleSuggestions(): List<BeaconArticleSuggestion> {
    val api = moshi.adapter(BeaconArticlesSuggestionsApi::class.java)
        .fromJson(suggestionsJson)

    simulateNetworkDelay()

    return api?.items!!
  }

  /**
   * Calling this throws NotImplementedError, so flows that download an attachment by its URL cannot
   * run with this client.
   */
  override fun downloadAttachment(attachmentUrl: String, callback: ApiCallback) {
    TODO("not implemented")
  }

  override fun downloadThreadAttachment(
    conversationId: String,
    attachmentId: String,
    callback: ApiCallback
  ) {
    // The mock client has no attachments to download, so nothing is delivered to the callback.
  }

  /**
   * Both arguments are ignored. The result always carries the fixture's paging of page 3 of 4, so
   * code comparing page with pages sees one more page still to load.
   */
  override suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi {
    val api = moshi.adapter(BeaconConversationThreadsApi::class.java)
        .fromJson(threadsJson)

    simulateNetworkDelay()

    return api!!
  }

  /**
   * Always reports success after the delay, whatever conversationId is given.
   */
  override suspend fun subscribeToConversation(conversationId: String): Boolean {
    simulateNetworkDelay()
    return true
  }

  /**
   * Waits before parsing, the reverse of getConversations. The order only changes when a parse
   * failure appears, after 1500 ms instead of at once. The ?. and !! pair throws if the parse or
   * items is null.
   */
  override suspend fun getCustomFields(): List<BeaconCustomField> {
    simulateNetworkDelay()

    val api = moshi.adapter(BeaconCustomFieldApi::class.java).fromJson(customFieldsJson)
    return api?.items!!
  }

  /**
   * Every conversationId yields the conversation with id 1234 and its two nested threads.
   */
  override suspend fun getConversation(conversationId: String): BeaconConversation {
    val api = moshi.adapter(BeaconConversation::class.java)
        .fromJson(conversationJson)

    simulateNetworkDelay()

    return api!!
  }

  /**
   * Unwraps the single count field, giving 75 each time. The !! throws only if the fixture is the
   * JSON literal null.
   */
  override suspend fun getConversationsCount(): Int {
    val api = moshi.adapter(BeaconConversationsCountApi::class.java)
        .fromJson(conversationsCountJson)

    simulateNetworkDelay()

    return api!!.count
  }

  /**
   * Accepts any token string and reports success without keeping it anywhere.
   */
  override suspend fun registerPushToken(token: String): Boolean {
    simulateNetworkDelay()
    return true
  }

  /**
   * The config is parsed afresh on each call after the delay. Each caller therefore gets a new
   * BeaconConfig instance built from the same fixture.
   */
  override suspend fun getConfig(): BeaconConfig {

    simulateNetworkDelay()

    val config = moshi.adapter(BeaconConfig::class.java).fromJson(beaconConfigJson)

    return config!!
  }

  /**
   * The only suspending call here with no simulated delay, so it returns at once. name is
   * ignored.
   */
  override suspend fun getSessionToken(name: String?): String {
    return moshi.adapter(TokenApi::class.java).fromJson(tokenJson)!!.token
  }

  /**
   * Waits, then unwraps items into the five-entry list in fixture order. The !! throws if the
   * parse or items is null.
   */
  override suspend fun getAgents(): List<BeaconAgent> {
    simulateNetworkDelay()

    val api = moshi.adapter(BeaconAgentsApi::class.java).fromJson(agentsJson)
    return api?.items!!
  }

  /**
   * delay suspends the coroutine without blocking its thread for 1500 ms per call. Calls made one
   * after another add up: three sequential calls take about 4.5 seconds. If the caller's coroutine
   * is cancelled during the wait, delay throws CancellationException and the method returns
   * nothing.
   */
  private suspend fun simulateNetworkDelay() {
    delay(1500)
  }
}
